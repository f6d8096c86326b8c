/*
 * Shows one friend's tracks, chosen by the uid extra, and queues tapped tracks, or all of them,
 * for download by the Loader service. onCreate gets a token and attaches a MusicAdapter. The
 * adapter's init starts a FriendTaskJ that streams songs in while a loading footer is shown. While
 * resumed, the activity is bound to Loader and registered as its list listener, so onListChange
 * receives the current downloads. Rows then mark tracks already stored in the local DB and those
 * queued, and a track is queued only when it is neither.
 */
package ru.obrelix.Friends;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

import ru.obrelix.AuthDialog;
import ru.obrelix.DB;
import ru.obrelix.Loader;
import ru.obrelix.PlayerActivity;
import ru.obrelix.R;
import ru.obrelix.Song;

public class FriendsAudio extends SherlockActivity implements Loader.OnListChangeListener {
	String uid;
	String mToken = null;
	ListView mList;
	Loader mBoundService = null;
	ArrayList<Song> downloading;
	/**
	 * mBoundService stays null until the binding completes, and is cleared again if the service
	 * disconnects.
	 */
	ServiceConnection mConnection = new ServiceConnection(){
	    public void onServiceDisconnected(ComponentName name) {
	         mBoundService = null;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	         mBoundService = ((Loader.LocalBinder)service).getService();
	         mBoundService.setCallback(FriendsAudio.this);
	    }
	};
	@Override
	public void onPause() {
		unbindService(mConnection);
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		Intent i = new Intent(this,Loader.class);
		this.startService(i);
		// startService keeps Loader running, so the bind with flags 0 (no auto-create) can
		// connect; onPause unbinds it.
		bindService(i, mConnection, 0);
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("VKMusic", MODE_PRIVATE);
		setTheme(sp.getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		AuthDialog.getToken(this, new AuthDialog.AuthCallback() {
			public void auth(String token) {
				mToken=token;
			}
		});
		uid = getIntent().getStringExtra("uid");

		setContentView(R.layout.friends);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mList = (ListView) findViewById(R.id.list);
		mList.setAdapter(new MusicAdapter(this, 0, uid).init());
		mList.setOnItemClickListener(new ItemListener());
		this.setTitle(getIntent().getStringExtra("name"));
	}
	@Override
	public void onListChange(ArrayList<Song> downloading) {
		// The incoming list is copied into a new one, and the stored ids are reread from the DB
		// before the rows are redrawn.
		this.downloading = new ArrayList<Song>();
		this.downloading.addAll(downloading);
		if (mList != null) {
			((MusicAdapter) ((HeaderViewListAdapter)mList.getAdapter())
				.getWrappedAdapter()).reloadExists();
			((MusicAdapter) ((HeaderViewListAdapter)mList.getAdapter())
				.getWrappedAdapter()).notifyDataSetChanged();
		}
	}
	/**
	 * Click handler for the layout's all control. It walks every loaded song and queues each one
	 * that is neither stored nor downloading.
	 */
	public void all(View v) {
		MusicAdapter mAdapter = ((MusicAdapter) ((HeaderViewListAdapter)mList.getAdapter())
				.getWrappedAdapter());
		for(int i=0;i<mAdapter.items.size();i++) {
			if(!(mAdapter.checkExist(mAdapter.getItem(i).id))&&!mAdapter.checkProgress(mAdapter.getItem(i).id))
				mBoundService.addToTask(mAdapter.getItem(i));
		}
	}
	class ItemListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			MusicAdapter mAdapter =((MusicAdapter) ((HeaderViewListAdapter)parent.getAdapter())
					.getWrappedAdapter());
			if(!(mAdapter.checkExist(mAdapter.getItem(position).id))&&!mAdapter.checkProgress(mAdapter.getItem(position).id)) 
				mBoundService.addToTask(mAdapter.getItem(position));
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this,PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		default: return false;
		}
	}
	/**
	 * Keeps each song twice: in ArrayAdapter's own list, which getItem and getCount read, and in
	 * items, which getView and all read. Both must change together, as addItem and init do.
	 */
	public class MusicAdapter extends ArrayAdapter<Song>
	{
		ArrayList<Song> items;
		ArrayList<Integer> exists;
		String mQuery;
		View mFooter;
		public MusicAdapter(Context context, int textViewResourceId,String query) {
			super(context, textViewResourceId);
			items = new ArrayList<Song>();
			mQuery=query;
			mFooter=LayoutInflater.from(context).inflate(R.layout.loading_row, null);
		}
		public void reloadExists() {
			exists=new DB(getContext()).getIds();
		}
		/**
		 * Empties both song lists, rereads stored ids, then starts a FriendTaskJ for the
		 * activity's uid with the current token. It returns itself so it can be chained into
		 * setAdapter, and reconnect reuses it after a new token.
		 */
		public MusicAdapter init() {
			clear();
			items.clear();
			reloadExists();
			FriendTaskJ task = new FriendTaskJ(mToken, this,uid, 0);
			task.execute();
			return this;
		}
		@Override
		public View getView(int index, View v, ViewGroup parent) {
			if(v==null) {
				v = LayoutInflater.from(getContext()).inflate(R.layout.net_row, null);
			}
			Song s = items.get(index);
			if(s!=null) {
				TextView title = (TextView) v.findViewById(R.id.title);
				TextView artist = (TextView) v.findViewById(R.id.artist);
				title.setText(s.title);
				artist.setText(s.artist);
				// Both indicators are set on every call because rows are recycled; a reused view
				// would otherwise keep the previous song's state.
				if(checkExist(s.id))
					v.findViewById(R.id.indicator_done).setVisibility(View.VISIBLE);
				else
					v.findViewById(R.id.indicator_done).setVisibility(View.GONE);
				if(checkProgress(s.id)) {
					v.findViewById(R.id.indicator_progress).setVisibility(View.VISIBLE);
					// Only the song at the head of the downloading list gets the spinning
					// animation; other queued songs show the indicator without it.
					if ((s.id == downloading.get(0).id)) {
						v.findViewById(R.id.indicator_progress).startAnimation(
						AnimationUtils.loadAnimation(getContext(),
						R.anim.progress_small_holo));}
				} else {
					v.findViewById(R.id.indicator_progress).clearAnimation();
					v.findViewById(R.id.indicator_progress).setVisibility(View.GONE);
				}
			}
			return v;
		}
		public void addItem(Song s) {
			if(s!=null) {
				add(s);
				items.add(s);
			    notifyDataSetChanged();
			}
		}

		// binary search over the sorted list of stored ids
		public boolean checkExist(int id) {
			List<Integer> tmp = new ArrayList<Integer>();
			tmp.addAll(exists);
			// Relies on exists being ascending. With exists [3, 5, 8], id 8 sees middle 5 < 8 and
			// keeps [5, 8], then the middle 8 matches. Id 4 sees 5 > 4, keeps [3], and the final
			// check fails. An empty exists gives false.
			while(tmp.size()>1) {
				if(tmp.get(tmp.size()/2)>id) {
					tmp = tmp.subList(0, tmp.size()/2);
				} else 
					if(tmp.get(tmp.size()/2)<id)
						tmp = tmp.subList(tmp.size()/2, tmp.size());
					else 
						return true;
			}
			return tmp.size()==1 && tmp.get(0)==id;
		}
		public boolean checkProgress(int id) {
			if (downloading == null || downloading.size() == 0) {
				return false;
			}
			for(Song s : downloading){
				if (s.id == id) {
					return true;
				}
			}
			return false;
		}
		/**
		 * Called from FriendTaskJ's worker thread, so the token dialog is posted to the UI thread;
		 * the new token then reloads the list from scratch.
		 */
		public void reconnect() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					AuthDialog.getToken(FriendsAudio.this, true, new AuthDialog.AuthCallback() {
						public void auth(String token) {
							mToken = token;
							((MusicAdapter) ((HeaderViewListAdapter)mList.getAdapter())
									.getWrappedAdapter()).init();
						}
					});
				}
			});
		}
		/**
		 * Called by FriendTaskJ before loading starts; hideFooter removes the footer when the task
		 * ends, whatever the outcome.
		 */
		public void showFooter() {
			mList.addFooterView(mFooter);
			mFooter.findViewById(R.id.indicator_progress).startAnimation(
					AnimationUtils.loadAnimation(getContext(),
				R.anim.progress_small_holo));
		}
		public void hideFooter() {
			mList.removeFooterView(mFooter);
		}
	}
}
