/*
 * Shows the player service's current playlist as a list, highlights the song being played and
 * drives play, stop, next, previous and seeking through the bound Player service. The activity
 * binds in onResume and unbinds in onPause, so the service field is null until the connection
 * callback runs; the list adapter is built only then, from the service's playlist. Delete mode is
 * one flag read by the adapter when it draws rows; the options menu, the bottom bar buttons and
 * the "delete" broadcast can all switch it. The service reports back through the MusicCallBack and
 * PlaylistChanged methods, which refresh the controls or rebuild the list.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

public class NowPlayingActivity extends SherlockActivity implements Player.MusicCallBack, Player.PlaylistChanged{

	/**
	 * Keeps its own copy of the rows in items, filled in step with the base adapter's data by
	 * addItem, and collects the songs ticked in delete mode in checked.
	 */
	public class MusicAdapter extends ArrayAdapter<Song>{
		ArrayList<Song> items = new ArrayList<Song>();
		public ArrayList<Song> checked = new ArrayList<Song>();

		public MusicAdapter(Context context, int resource) {
			super(context, resource);

		}
		/**
		 * Needs a connected player service, since it reads the playlist from it; returns itself so
		 * it can be chained into setAdapter.
		 */
		public MusicAdapter init(){
			ArrayList<Song> songs = mPlayerService.getPlayList();
			for(Song s: songs){
				addItem(s);
			}
			return this;
		}
		/**
		 * A fresh row is inflated on every call, so no state is carried over from a recycled view.
		 */
		@Override
		public View getView(final int position,View convertView,ViewGroup parent){
			View v = LayoutInflater.from(getContext()).inflate(R.layout.net_row_with_checkbox, null);

			Song s = items.get(position);

			if(s != null){

				// Songs are matched by id against mNow, which onStartPlay sets; -1 highlights
				// nothing until a song starts.
				if(s.id == mNow){
					v.setBackgroundColor(Color.rgb(51, 181, 229));
				}else{
					v.setBackgroundColor(Color.TRANSPARENT);
				}
				CheckBox cb = ((CheckBox)v.findViewById(R.id.checked));
				// The tick is restored from checked before the listener below is attached, so
				// restoring it does not add the song to checked a second time.
				if(mDeleting){
					if(checked.contains(items.get(position))){
						cb.setChecked(true);
					}else{
						cb.setChecked(false);
					}
					cb.setVisibility(View.VISIBLE);
				}else{
					cb.setVisibility(View.GONE);
				}

				TextView title = (TextView)v.findViewById(R.id.title);
				TextView artist = (TextView)v.findViewById(R.id.artist);
				title.setText(s.title);
				artist.setText(s.artist);
				v.findViewById(R.id.add_to_list).setVisibility(View.GONE);
				v.findViewById(R.id.play_to_list).setVisibility(View.GONE);

				cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
						if(isChecked){
							checked.add(items.get(position));
						}else{
							checked.remove(items.get(position));
						}					}
				});
			}
			return v;
		}
		/**
		 * Null songs are skipped, so positions in items always match the rows the list shows.
		 */
		public void addItem(Song s){
			if(s!=null){
				add(s);
				items.add(s);
				this.notifyDataSetChanged();
			}
		}
	}

	class ItemListener implements AdapterView.OnItemClickListener{
		public void onItemClick(AdapterView<?> parent,View view, int pos, long id){
			// The list position is passed straight to the service as the playlist index, which
			// holds because the adapter is built from that same playlist in order.
			mPlayerService.play(null,pos);
		}
	}

	


	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView to take effect on the inflated views.
		setTheme(this.getSharedPreferences("VKMusic",MODE_PRIVATE).getInt("theme",R.style.Theme_HoloEverywhereLight_Sherlock));
		// Registered here and unregistered in onDestroy, so delete broadcasts arrive even while
		// the activity is paused.
		registerReceiver(receiver, new IntentFilter("delete"));
		setContentView(R.layout.main_now);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mList = (ListView)findViewById(R.id.list_offline);
		mList.setOnItemClickListener(new ItemListener());
		findViewById(R.id.endDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
				mDeleting = false;
				// The checked songs are handed to the service first and the list cleared after, so
				// the next delete mode starts with nothing ticked.
				mPlayerService.removeSongs(((MusicAdapter)mList.getAdapter()).checked);
				((MusicAdapter)mList.getAdapter()).checked.clear();
			}
		});
		findViewById(R.id.cancelDelete).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				findViewById(R.id.bottom_bar).setVisibility(View.GONE);
				mDeleting = false;
				((MusicAdapter)mList.getAdapter()).checked.clear();
				((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
			}
		});
		((SeekBar)findViewById(R.id.seek)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			// While the user drags, tracking stops onSeek from moving the bar; the service seeks
			// only once the finger is lifted.
			public void onStopTrackingTouch(SeekBar seekBar) {
				mPlayerService.seekTo(seekBar.getProgress());
				tracking = false;
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
				tracking = true;
			}
			public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

			}
		});
		ImageButton next = (ImageButton)findViewById(R.id.next);
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The service is bound asynchronously after each resume.
				if(mPlayerService == null) return;
				mPlayerService.next();
			}
		});
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mPlayerService == null) return;
				mPlayerService.prev();
			}
		});
		ImageButton play = (ImageButton)findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(mPlayerService == null) return;
				if(mPlayerService.isPlaying()){
					mPlayerService.stop();
				}else{
					mPlayerService.resume();
				}
			}
		});
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			int target = intent.getIntExtra("target", 0);
			// Only target -1 is handled: action 0 enters delete mode, 1 removes the checked songs,
			// 2 cancels. The save dialog sends target 2, for PlaylistFragment, so this receiver
			// ignores it.
			if(target == -1){
				switch (intent.getIntExtra("action", 0)) {
					case 0:
						mDeleting = true;
						((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
						break;
					case 1:
						mDeleting = false;
						mPlayerService.removeSongs(((MusicAdapter)mList.getAdapter()).checked);
						((MusicAdapter)mList.getAdapter()).checked.clear();
						break;
					case 2:
						mDeleting = false;
						((MusicAdapter)mList.getAdapter()).checked.clear();
						((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
						break;
				}
			}
		}
	};
	public void onDestroy(){
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	public void onPause(){
		// Unbinding here pairs with the bind in onResume, so each resume makes a new connection.
		unbindService(mPlayerConnection);
		super.onPause();
	}

	public void onResume(){
		super.onResume();
		Intent i = new Intent(this,Player.class);
		// startService keeps the player alive past the unbind in onPause, and the bind flag of 0
		// does not create the service by itself.
		startService(i);
		bindService(i, mPlayerConnection,0);
	}

	private boolean tracking = false;
	int mNow = -1;
	ListView mList;
	boolean mDeleting = false;
	Player mPlayerService = null;
	/**
	 * Each connection rebuilds the adapter from the current playlist, registers this activity for
	 * player and playlist events, and replays onStartPlay if a song is already playing, so the
	 * highlight and stop icon match the service after a resume.
	 */
	ServiceConnection mPlayerConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mPlayerService = null;
		}
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPlayerService = ((Player.LocalBinder)service).getService();
			ListView listV = ((ListView)findViewById(R.id.list_offline));
			if(listV!=null){
				listV.setAdapter(new MusicAdapter(NowPlayingActivity.this, R.layout.net_row).init());
			}
			mPlayerService.setCallback(NowPlayingActivity.this);
			mPlayerService.setPlaylistCallback(NowPlayingActivity.this);
			if(mPlayerService.isPlaying()){
				onStartPlay(mPlayerService.getCurrentPlaying());
			}
		}
	};

	/**
	 * Called by the service with position and length; both go to the bar unless the user is
	 * dragging it.
	 */
	public void onSeek(int pos, int max) {
		if(!tracking){
			((SeekBar)findViewById(R.id.seek)).setMax(max);
			((SeekBar)findViewById(R.id.seek)).setProgress(pos);
		}
	}

	/**
	 * Redraws the list so the highlight moves to the new song.
	 */
	public void onStartPlay(Song song) {
		mNow = song.id;
		((ImageButton)findViewById(R.id.play)).setImageResource(R.drawable.ic_media_stop);
		((TextView)findViewById(R.id.now_playing)).setText(song.title);
		((MusicAdapter)((ListView)findViewById(R.id.list_offline)).getAdapter()).notifyDataSetChanged();
	}

	public void onStopPlay() {
		((ImageButton)findViewById(R.id.play)).setImageResource(R.drawable.ic_media_play);
	}

	/**
	 * A new adapter replaces the old one, so any ticks in delete mode are dropped along with it.
	 */
	public void onPlayListChanged(ArrayList<Song> songs) {
		ListView list = ((ListView)findViewById(R.id.list_offline));
		list.setAdapter(new MusicAdapter(NowPlayingActivity.this, R.layout.net_row).init());
	}

	public boolean onCreateOptionsMenu(Menu menu){
		getSupportMenuInflater().inflate(R.menu.playing_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()){
			case android.R.id.home:
				Intent intent = new Intent(this, PlayerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			case R.id.search:
				Intent i = new Intent(NowPlayingActivity.this,SearchActivity.class);
				// A null token is put into the extra as it is when no key is stored.
				String token = getSharedPreferences("vkmusic",MODE_PRIVATE).getString("auth_key", null);
				i.putExtra("token", token);
				startActivity(i);
				break;
			case R.id.delete:
				mDeleting = true;
				findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
				// The adapter is set once the player service has connected.
				if(mList.getAdapter() != null) ((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
				break;
			case R.id.save:
				final View v = LayoutInflater.from(NowPlayingActivity.this).inflate(R.layout.playlist_add_dialog, null);
				((EditText)v.findViewById(R.id.name)).setText(mPlayerService.getPlaylist());
				AlertDialog dialog = new AlertDialog.Builder(NowPlayingActivity.this)
				.setView(v).setPositiveButton("ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						int newListId = new DB(NowPlayingActivity.this).createPlaylist(((TextView)v.findViewById(R.id.name)).getText().toString());
						// The returned id is made positive before use, so -5 and 5 both add songs
						// to playlist 5.
						if(newListId < 0) newListId *= -1;
						new DB(NowPlayingActivity.this).addToPlayList(newListId, mPlayerService.getPlayList());
						Intent i = new Intent("delete");
						i.putExtra("action", -1);
						i.putExtra("target", 2);
						sendBroadcast(i);
					}
				}).create();
				dialog.show();
				break;
			case R.id.clear:
				mPlayerService.clear();
				break;
			default:
				// Items not handled here return false; the handled ones fall through to return
				// true.
				return false;
		}
		return true;
	}
}
