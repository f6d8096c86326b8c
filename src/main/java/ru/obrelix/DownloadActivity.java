/*
 * Binds to the Loader service while visible and shows its queue as a list with checkboxes. Once
 * the binding connects, the activity registers itself as Loader's list and progress callback, then
 * fills the list at once. onPause unbinds, so the screen is attached only between onResume and
 * onPause. The Remove button sends the ticked songs to Loader.
 */
package ru.obrelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

/**
 * The download queue: the queued songs, the head song's progress, and removal of ticked songs.
 */
public class DownloadActivity extends SherlockActivity implements Loader.OnListChangeListener, Loader.OnProgressChange {
	ListView mList;
	/**
	 * Null until onServiceConnected runs, and again after a disconnect.
	 */
	Loader mLoader = null;
	ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
			mLoader = null;
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			mLoader = ((Loader.LocalBinder) service).getService();
			mLoader.setCallback(DownloadActivity.this);
			mLoader.setProgressCallback(DownloadActivity.this);
			// Fills the list at once, since the queue may already hold songs before any change is
			// reported.
			onListChange(mLoader.getSongs());
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(getSharedPreferences("VKMusic", 0).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.download);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.downloads);
		mList = (ListView) findViewById(R.id.list);
		mList.setAdapter(new MusicAdapter(this));
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent i = new Intent(this, Loader.class);
		// startService first keeps Loader running after unbinding, so downloads go on once the
		// screen is left; flags 0 means bindService does not create the service itself.
		startService(i);
		bindService(i, mConnection, 0);
	}

	@Override
	public void onPause() {
		unbindService(mConnection);
		super.onPause();
	}

	public void onListChange(ArrayList<Song> list) {
		MusicAdapter adapter = (MusicAdapter) mList.getAdapter();
		adapter.clear();
		adapter.addAll(list);
		// retainAll drops ticks on songs that are no longer queued, so a finished download cannot
		// be sent for removal later; matching uses Song.equals, as contains and remove do.
		adapter.checked.retainAll(list);
	}

	public void onProgressChange(int pos, int count) {
		ProgressBar bar = (ProgressBar) findViewById(R.id.progressBar);
		// Max is set before progress, so the position is scaled against the new count.
		bar.setMax(count);
		bar.setProgress(pos);
	}

	/**
	 * The button's handler: takes the ticked songs out of the queue.
	 */
	public void remove(View v) {
		MusicAdapter adapter = (MusicAdapter) mList.getAdapter();
		// A copy is passed, so the clear below does not empty the list Loader received.
		mLoader.removeSong(new ArrayList<Song>(adapter.checked));
		adapter.checked.clear();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
			case android.R.id.home:
				Intent intent = new Intent(this, PlayerActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				return true;
			default:
				return false;
		}
	}

	public class MusicAdapter extends ArrayAdapter<Song> {
		/**
		 * Ticks are kept outside the views, because rows are rebuilt on every getView.
		 */
		ArrayList<Song> checked = new ArrayList<Song>();

		public MusicAdapter(Context c) {
			super(c, R.layout.net_row_with_checkbox);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call and convertView is ignored, so the tick state
			// always comes from checked.
			View v = LayoutInflater.from(getContext()).inflate(R.layout.net_row_with_checkbox, null);
			final Song s = getItem(position);
			((TextView) v.findViewById(R.id.title)).setText(s.title);
			((TextView) v.findViewById(R.id.artist)).setText(s.artist);
			v.findViewById(R.id.add_to_list).setVisibility(View.GONE);
			v.findViewById(R.id.play_to_list).setVisibility(View.GONE);
			CheckBox cb = (CheckBox) v.findViewById(R.id.checked);
			// The tick is restored before the listener is attached, so restoring it does not add
			// the song a second time.
			cb.setChecked(checked.contains(s));
			cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton button, boolean isChecked) {
					if (isChecked)
						checked.add(s);
					else
						checked.remove(s);
				}
			});
			return v;
		}
	}
}
