/*
 * Lets the user name a playlist and tick songs for it from the list that DB.getSongs(null)
 * returns. The adapter keeps the ticked songs in its checked list. The Add button creates or
 * reuses the playlist, stores those songs in it, broadcasts a reload request and closes the
 * screen. The action bar's home button goes back to PlayerActivity.
 */
package ru.obrelix;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class AddPlaylistActivity extends SherlockActivity{
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The saved theme id must be applied before setContentView inflates the layout, or the
        // views would take the default theme.
        int theme = getSharedPreferences("VKMusic", 0).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock);		
		setTheme(theme);
        
        setContentView(R.layout.add_playlist);
        
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		
		((ListView)findViewById(R.id.list_offline)).setAdapter(new MusicAdapter(AddPlaylistActivity.this, R.layout.net_row_with_checkbox, null).init());
        
        findViewById(R.id.add).setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				DB helper = new DB(AddPlaylistActivity.this);
				// The id from createPlaylist is reused below as the playlist to fill, so its sign
				// is normalised first: for example, -7 becomes 7.
				int i = helper.createPlaylist(((EditText)findViewById(R.id.name)).getText().toString());
				// a negative id refers to an already existing playlist
				if (i < 0)
					i *= -1;
				// Only ticked rows are added, and in the order they were ticked, because checked
				// grows one song per tick.
				helper.addToPlayList(i, ((MusicAdapter)((ListView)findViewById(R.id.list_offline)).getAdapter()).checked);
				// Target 2 with action -1 makes PlaylistFragment reload, so the new playlist shows.
				Intent intent = new Intent("delete");
			    intent.putExtra("action", -1);
			    intent.putExtra("target", 2);
			    sendBroadcast(intent);
				finish();
			}
        });
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
            case android.R.id.home:
                // CLEAR_TOP pops the activities above an existing PlayerActivity instead of
                // stacking a new one.
                Intent intent = new Intent(this, PlayerActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                return true;         
            default:
                return false;
        }
	}
	
	/**
	 * Holds two lists alongside ArrayAdapter's own storage: items mirrors what was added, so
	 * getView can index it, and checked collects the ticked songs for the Add button.
	 */
	public class MusicAdapter extends ArrayAdapter<Song> {
		ArrayList<Song> items = new ArrayList<Song>();
		ArrayList<Song> checked = new ArrayList<Song>();
		String mQuery;
		
	    public MusicAdapter(Context c, int id, String query) {
            super(c, id);
            mQuery = query;
        }
	    
	    /**
	     * Returns this so the call can be chained straight into setAdapter.
	     */
	    public MusicAdapter init(){
            ArrayList<Song> songs = new DB(AddPlaylistActivity.this).getSongs(null);
	        
            for (Song s : songs)
            	addItem(s);
            return this;
        }
	    
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	// A fresh row is inflated on every call, so each checkbox gets its own listener and no
        	// listener from an earlier binding remains.
        	View v = LayoutInflater.from(getContext()).inflate(R.layout.net_row_with_checkbox,null);
        	Song s = items.get(position);
            if (s != null) {
                TextView title = (TextView) v.findViewById(R.id.title);
                TextView artist = (TextView) v.findViewById(R.id.artist);
                title.setText(s.title);
                artist.setText(s.artist);
                v.findViewById(R.id.add_to_list).setVisibility(View.GONE);
                v.findViewById(R.id.play_to_list).setVisibility(View.GONE);
                
                // The box is set from checked before the listener is attached, so restoring the
                // state does not add or remove anything. Membership follows Song's equality.
                if (checked.contains(items.get(position)))
        			((CheckBox)v.findViewById(R.id.checked)).setChecked(true);
        		else
        			((CheckBox)v.findViewById(R.id.checked)).setChecked(false);
                
                ((CheckBox)v.findViewById(R.id.checked)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked)
                			checked.add(items.get(position));
                		else
                			checked.remove(items.get(position));
					}});
            }
            return v;
        }
        
        /**
         * Null songs are skipped, so items and the adapter's own list always hold the same songs
         * in the same order.
         */
        public void addItem(Song s){
        	if (s != null) {
                add(s);
                items.add(s);
                notifyDataSetChanged();
            }
        }
        
    }
}
