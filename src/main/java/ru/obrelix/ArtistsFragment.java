/*
 * Lists the artists from the local database and lets the user expand an artist into its songs,
 * queue or play them through the bound Player service, tick artists for removal, and drag one
 * artist onto another to merge them. The adapter maps list positions onto two sources: the artist
 * list and an optional block of songs inserted after the expanded artist. A long press starts a
 * drag that the list's touch listener moves and ends, and merging happens only after a confirm
 * dialog. "delete" broadcasts with target 0 switch the checkbox mode, and "ru.obrelix.updateAdd"
 * broadcasts reload the list while keeping its scroll position.
 */
package ru.obrelix;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class ArtistsFragment extends Fragment{
	ListView mList;
	/**
	 * When true, getView shows checkboxes on artist rows so they can be ticked for removal.
	 */
	boolean mDeleting;
	
	String mToken = null;
	/**
	 * Stays null until the bind started in onResume connects, so every use is guarded.
	 */
	Player mPlayerService = null;
	ServiceConnection mPlayerConnection = new ServiceConnection() {
	    public void onServiceDisconnected(ComponentName name) {
	    	mPlayerService = null;
	    }
	
	    public void onServiceConnected(ComponentName name, IBinder service) {
	        mPlayerService = ((Player.LocalBinder)service).getService();
	    }
	};
	
	/**
	 * Touch position from the last ACTION_DOWN. The long-press handler uses my to place the
	 * floating row under the finger.
	 */
	float my;
	float mx;
	
	/**
	 * Adapter positions of the dragged artist and the row under the finger, with -1 for none.
	 * mergeFrom != -1 means a drag is in progress.
	 */
	int mergeFrom = -1;
	int mergeTo = -1;
	/**
	 * Floating copy of the dragged row. It is added to the list's parent RelativeLayout and
	 * removed when the drag ends.
	 */
	ViewGroup merge = null;
	
	@Override
	public void onCreate(Bundle b){
		super.onCreate(b);
		// Both receivers are unregistered in onDestroy, so each registration is paired.
		getActivity().registerReceiver(receiver, new IntentFilter("delete"));
		getActivity().registerReceiver(receiverAdd, new IntentFilter("ru.obrelix.updateAdd"));
	}

	@Override
	public View onCreateView (LayoutInflater inf, ViewGroup cont, Bundle b){
		View v = inf.inflate(R.layout.main_offline,cont,false);
		
		mList = (ListView) v.findViewById(R.id.list_offline);
		mList.setDescendantFocusability(ListView.FOCUS_BLOCK_DESCENDANTS);
		
		// The inflated view is passed in because the fragment's getView() still returns null while
		// onCreateView runs, and init needs it to toggle the empty warning.
		mList.setAdapter(new MusicAdapter(getActivity(), R.layout.net_row).init(v));
        mList.setOnItemClickListener(new ItemListener());
        mList.setOnItemLongClickListener(new ItemLongListener());
        
        // drag an artist row onto another one to merge them
        mList.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					mx = event.getX();
					my = event.getY();
				}
				
				// Without a drag this returns false, so the list still handles taps, long presses
				// and scrolling. During a drag every event is consumed.
				if (mergeFrom != -1){
					switch (event.getAction()){
					case MotionEvent.ACTION_MOVE:
						// The floating row follows the finger: its top margin is the touch y minus
						// 40 px.
						RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) merge.getLayoutParams();
						l.setMargins(30, (int)event.getY() - 40, 0, 0);
						merge.setLayoutParams(l);
						mergeTo = -1;
						// The target is the visible child whose vertical span contains the finger.
						// Index i is converted to an adapter position by adding the first visible
						// position. Song rows of an expanded block never count as targets.
						for (int i = 0; i < mList.getChildCount(); i++){
							if (mList.getChildAt(i).getTop() < event.getY() && mList.getChildAt(i).getTop() + mList.getChildAt(i).getHeight() > event.getY()){
								if (((MusicAdapter)mList.getAdapter()).expand == null || ((MusicAdapter)mList.getAdapter()).expandPosition > i || ((MusicAdapter)mList.getAdapter()).expandPosition + ((MusicAdapter)mList.getAdapter()).expand.size() <= i)
									mergeTo = mList.getFirstVisiblePosition() + i;
							}
						}
						
						// Hovering over the topmost visible row scrolls the list up instead of
						// choosing it. For example, with row 10 first visible, the list scrolls
						// toward 8 and the target is cleared until the finger moves again.
						if (mergeTo == mList.getFirstVisiblePosition() && mList.getFirstVisiblePosition() != 0){
							mList.smoothScrollToPosition(mergeTo - 2);   
							mergeTo = -1;
						}
						
						// The bottom edge works the same way. It scrolls down unless the last
						// adapter row is already visible.
						if (mergeTo == mList.getChildCount() - 1 + mList.getFirstVisiblePosition() && mList.getLastVisiblePosition() != mList.getAdapter().getCount() - 1){
							mList.smoothScrollToPosition(mergeTo + 2);
							mergeTo = -1;
						}
						
						((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
						return true;
					
					case MotionEvent.ACTION_UP:
						MusicAdapter a = ((MusicAdapter)mList.getAdapter());
						// A release with no target or on the dragged row itself ends the drag with
						// no change.
						if (mergeFrom == -1 || mergeTo == -1 || mergeFrom == mergeTo){

							mergeFrom = -1;
							mergeTo = -1;
							a.notifyDataSetChanged();
							if (merge != null && merge.getParent() != null)
								((ViewGroup)merge.getParent()).removeView(merge);
							return true;
						}
						((ViewGroup)merge.getParent()).removeView(merge);
						merge = null;
						final Song from = a.getItem(mergeFrom);
						final Song to = a.getItem(mergeTo);
						// The message fills #1 with the dragged artist and both #2 and #3 with the
						// target artist.
						AlertDialog dialog = new AlertDialog.Builder(getActivity())
                				.setTitle(R.string.sure)
                				.setMessage(getResources().getString(R.string.mege).replace("#1", from.artist).replace("#2", to.artist).replace("#3", to.artist))
                				.setPositiveButton("\u2013\u040a\u2013\u0407", new DialogInterface.OnClickListener(){
                					@Override
                					public void onClick(DialogInterface arg0, int arg1) {
                						MusicAdapter a = ((MusicAdapter)mList.getAdapter());
                						Song from = a.getItem(mergeFrom);
                						Song to = a.getItem(mergeTo);
                						// The merge runs on artist names, and init then reloads
                						// the artist list from the database.
                						new DB(getActivity()).mergeArtist(from.artist, to.artist);
                						mergeFrom = -1;
                						mergeTo = -1;
                						a.init();
                					}
                					
                				})
                				.setNegativeButton("\u2013\u040a\u2014\u0412\u2013\u0409\u2013\u00b5\u2013\u0459\u2013\u221e", new DialogInterface.OnClickListener(){

									@Override
									public void onClick(DialogInterface dialog, int arg1) {
										// Clearing both indices unhides the dragged row and
										// removes the highlight on the next redraw.
										mergeFrom = -1;
										mergeTo = -1;
										((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
										dialog.dismiss();
									}})
                				// Back or a tap outside ends the drag as the negative button does.
                				.setOnCancelListener(new DialogInterface.OnCancelListener(){
									@Override
									public void onCancel(DialogInterface dialog) {
										mergeFrom = -1;
										mergeTo = -1;
										((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
									}}).create();
						dialog.show();
						
						return true;
					}
					return true;
				}
				
				return false;
			}});
        
        return v;
	}
	
	@Override
	public void onResume(){
		super.onResume();	
		
		// The service is started first so it keeps running on its own. bindService with flag 0
		// then only connects to it.
		Intent i = new Intent(getActivity(), Player.class);
		getActivity().startService(i);
    	getActivity().bindService(i, mPlayerConnection, 0);		
	}
	
	@Override
	public void onPause(){
		// Every pause unbinds, matching the bind made in onResume.
		getActivity().unbindService(mPlayerConnection);
		super.onPause();		
	}
	
	@Override
	public void onDestroy(){
		getActivity().unregisterReceiver(receiver);
		getActivity().unregisterReceiver(receiverAdd);
		super.onDestroy();
	}
	
	
	class ItemListener implements AdapterView.OnItemClickListener {
        /**
         * Adapter positions are mapped back to artist indexes before the adapter's items are
         * looked up.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        	// Taps on song rows inside the expanded block do nothing.
        	if (((MusicAdapter)mList.getAdapter()).expand != null && ((MusicAdapter)mList.getAdapter()).expandPosition <= pos && ((MusicAdapter)mList.getAdapter()).expandPosition + ((MusicAdapter)mList.getAdapter()).expand.size() > pos)
        		return; 
        	// Rows below the open block are shifted back by the block size to index items, as in
        	// the long-press handler.
        	if (((MusicAdapter)mList.getAdapter()).expand != null && ((MusicAdapter)mList.getAdapter()).expandPosition + ((MusicAdapter)mList.getAdapter()).expand.size() <= pos)
        		pos -= ((MusicAdapter)mList.getAdapter()).expand.size();
        	// For an artist at index pos, its songs start at adapter position pos + 1. Tapping the
        	// artist that is already open collapses it. Tapping any other artist replaces the open
        	// block with that artist's songs.
        	if (((MusicAdapter)mList.getAdapter()).expandPosition != pos + 1){
	        	((MusicAdapter)mList.getAdapter()).expand = new DB(getActivity()).getSongs(((MusicAdapter)mList.getAdapter()).getItem(pos).artist);
	            ((MusicAdapter)mList.getAdapter()).expandPosition = pos + 1;
        	}
            else{
            	((MusicAdapter)mList.getAdapter()).expandPosition = -1;
            	((MusicAdapter)mList.getAdapter()).expand = null;
            }
            ((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
        }
    }
	
	class ItemLongListener implements AdapterView.OnItemLongClickListener{

		@Override
		public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int pos,
				long id) {
			// Long presses on song rows are consumed but start nothing.
			if (((MusicAdapter)mList.getAdapter()).expand != null && ((MusicAdapter)mList.getAdapter()).expandPosition <= pos && ((MusicAdapter)mList.getAdapter()).expandPosition + ((MusicAdapter)mList.getAdapter()).expand.size() > pos)
        		return true; 
			if (((MusicAdapter)mList.getAdapter()).expand != null && ((MusicAdapter)mList.getAdapter()).expandPosition + ((MusicAdapter)mList.getAdapter()).expand.size() <= pos)
				pos -= ((MusicAdapter)mList.getAdapter()).expand.size();
			((MusicAdapter)mList.getAdapter()).expand = null;
        	((MusicAdapter)mList.getAdapter()).expandPosition = -1;
        	((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
			
			mergeFrom = pos;
			// Inflating with the RelativeLayout as parent but not attaching it gives the row
			// RelativeLayout.LayoutParams, which the margin code here and in ACTION_MOVE casts to.
			merge = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.net_row_with_checkbox, (RelativeLayout)mList.getParent(),false);
			TextView artist = (TextView) merge.findViewById(R.id.title);
			artist.setText(((MusicAdapter)mList.getAdapter()).getItem(pos).artist);
			RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) merge.getLayoutParams();
			l.setMargins(30, (int) my - 40, 0, 0);
			merge.setBackgroundColor(Color.rgb(113, 113, 113));
			((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
			((RelativeLayout)mList.getParent()).addView(merge);
			return true;
		}
		
	}
	
	BroadcastReceiver receiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context arg0, Intent intent) {
			// Only broadcasts with target 0 are handled here. Action 0 enters checkbox mode, 1
			// removes the ticked artists and 2 leaves the mode and clears the ticks.
			if (intent.getIntExtra("target", 0) == 0){
				switch (intent.getIntExtra("action", 0)){
				case 0:
					mDeleting = true;
					break;
				case 1:
					mDeleting = false;
					DB helper = new DB(getActivity());
					helper.removeArtists(((MusicAdapter)mList.getAdapter()).checked);
					
					// Removal is followed by this broadcast, which receiverAdd catches to reload
					// the list from the database.
					Intent i = new Intent("ru.obrelix.updateAdd");
					getActivity().sendBroadcast(i);
					break;
				case 2:
					mDeleting = false;
					((MusicAdapter)mList.getAdapter()).checked.clear();
					break;
				}
				((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
			}
		}};
		
		BroadcastReceiver receiverAdd = new BroadcastReceiver(){

			@Override
			public void onReceive(Context arg0, Intent intent) {
				// A list's own scroll offset stays 0; its position is the first visible row and
				// that row's top.
				int first = mList.getFirstVisiblePosition();
				int top = mList.getChildCount() > 0 ? mList.getChildAt(0).getTop() : 0;
					// init clears and refills the same adapter. Setting it again resets the list,
					// and setSelectionFromTop below then restores the saved row and offset.
					mList.setAdapter(((MusicAdapter)mList.getAdapter()).init());
					((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
				mList.setSelectionFromTop(first, top);
			}};
	
	/**
	 * Rows are the artists in items, with the songs in expand inserted at expandPosition when
	 * expand is not null. For example, with the block at 2 and three songs, positions 0-1 are
	 * artists 0-1, 2-4 are songs, and 5 is artist 2.
	 */
	public class MusicAdapter extends ArrayAdapter<Song> {
		ArrayList<Song> items = new ArrayList<Song>();
		ArrayList<Song> expand;
		/**
		 * Artists ticked while in delete mode. It is read by the "delete" receiver and is not
		 * cleared by init.
		 */
		ArrayList<Song> checked = new ArrayList<Song>();
		int expandPosition = -1;
		
	    public MusicAdapter(Context c, int id) {
            super(c, id);
        }
	    
	    @Override
	    public int getCount(){
	    	// The count includes the open block, so the list shows both artists and expanded
	    	// songs.
	    	return expand != null ? items.size() + expand.size() : items.size();
	    }
	    
	    public MusicAdapter init(){
        	return init(null);
        }
	    
	    public MusicAdapter init(View view){
            if (view==null)
            	view = ArtistsFragment.this.getView();
            // Both the ArrayAdapter's storage and items are emptied before refilling, so a reload
            // never duplicates artists.
            clear();
            items.clear();
            DB helper = new DB(getContext());
            ArrayList<Song> songs = helper.getArtists();
	        
            for (Song s : songs)
            	addItem(s);
            
            // The warning's visibility is derived from the count after the refill, so it follows
            // every reload.
            if (getCount() == 0)
            	view.findViewById(R.id.empty_warning).setVisibility(View.VISIBLE);
            else
            	view.findViewById(R.id.empty_warning).setVisibility(View.GONE);
            
            return this;
        }
	    
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
        	View v = LayoutInflater.from(getContext()).inflate(R.layout.net_row_with_checkbox,null);
        	
        	// The dragged artist's row is hidden while the floating copy stands in for it.
        	if (position == mergeFrom)
        		v.setVisibility(View.GONE);
        	else
        		v.setVisibility(View.VISIBLE);
        	
        	((ViewGroup)v).setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        	Song s;
        	// rows inside the expanded block are the songs of the expanded artist
        	if (expand != null && position >= expandPosition && position < expandPosition+expand.size())
        		s = expand.get(position - expandPosition);
        	else
        		if (expand != null && position >= expandPosition + expand.size())
        			s = items.get(position - expand.size());
        		else
        			s = items.get(position);
            // Held in a final local so the listeners below act on this row's song.
            final Song song = s;
            if (s != null) {
                // Song rows show title and artist and are indented by 20 px. Artist rows show only
                // the artist, in the title view.
                if (expand != null && position >= expandPosition && position < expandPosition+expand.size()){
                	TextView title = (TextView) v.findViewById(R.id.title);
	                TextView artist = (TextView) v.findViewById(R.id.artist);
	                title.setText(s.title);
	                artist.setText(s.artist);
	                v.setPadding(20, 0, 20, 0);
                }
                else{
                	TextView artist = (TextView) v.findViewById(R.id.title);
	                artist.setText(s.artist);
                }
                // During a drag the source and target rows are highlighted, and colour 0 clears
                // the background.
                if (position == mergeFrom || position == mergeTo)
                	v.setBackgroundColor(Color.rgb(0, 153, 204));
                else
                	v.setBackgroundColor(0);
                // Checkboxes appear only on artist rows. Their state uses the same
                // position-to-index mapping as the lookup above.
                if (mDeleting && !(expand != null && position >= expandPosition && position < expandPosition+expand.size())){
                	if ((expand == null && checked.contains(items.get(position))) 
                			|| (expand != null && position<expandPosition && checked.contains(items.get(position)))
                			||  (expand != null && position >= expandPosition + expand.size() && checked.contains(items.get(position - expand.size()))))
	                	((CheckBox)v.findViewById(R.id.checked)).setChecked(true);
	                else
	                	((CheckBox)v.findViewById(R.id.checked)).setChecked(false);
                	v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
                	v.findViewById(R.id.checked).setFocusable(false);
                }
                else
                	v.findViewById(R.id.checked).setVisibility(View.GONE);
                
                // For a song row this queues that song. For an artist row it queues every song
                // DB.getSongs returns for the artist.
                v.findViewById(R.id.add_to_list).setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
						// The service is bound asynchronously after each resume.
						if (mPlayerService == null) return;
						if (expand != null && position >= expandPosition && position < expandPosition+expand.size())
							mPlayerService.addSongs(expand.get(position - expandPosition));
						else{
							String artist = song.artist;
							mPlayerService.addSongs(new DB(getContext()).getSongs(artist));
						}
					}});
                
                v.findViewById(R.id.play_to_list).setOnClickListener(new View.OnClickListener(){

					public void onClick(View v) {
						if (mPlayerService == null) return;
						// A song's index inside the block is also its index in a fresh
						// getSongs(artist) result, because expand was loaded by the same call.
						// Playback therefore starts at the tapped song. Artist rows start from
						// index 0.
						if (expand != null && position >= expandPosition && position < expandPosition+expand.size()){
							String artist = expand.get(position - expandPosition).artist;
							mPlayerService.play(new DB(getContext()).getSongs(artist), position - expandPosition);
						}
						else{
							String artist = song.artist;
							mPlayerService.play(new DB(getContext()).getSongs(artist), 0);
						}
					}});
                
                ((CheckBox)v.findViewById(R.id.checked)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					// This listener is attached after setChecked, so restoring the box above does
					// not change checked.
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked)
                			checked.add(song);
                		else
                			checked.remove(song);
					}});
            }
            return v;
        }
        
        /**
         * Null songs are skipped, keeping items in step with the ArrayAdapter's storage.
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
