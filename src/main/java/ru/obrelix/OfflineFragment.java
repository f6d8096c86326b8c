/*
 * Shows the songs stored in the local database as a list and lets the user play a row, queue it in
 * the Player service, or tick rows and delete them. MusicAdapter loads every song from DB and
 * keeps it both in its own storage and in items, which is handed whole to the player so that
 * positions line up. The fragment binds to Player on each resume and unbinds on pause, so every
 * click checks mPlayerService first. A "delete" broadcast switches delete mode and commits or
 * cancels it. An "ru.obrelix.updateAdd" broadcast reloads the list from the database and keeps the
 * scroll position; committing a delete sends that broadcast itself.
 */
package ru.obrelix;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class OfflineFragment extends Fragment {


	/**
	 * Holds each song twice: the ArrayAdapter storage serves getItem and getCount, and items is
	 * passed to Player.play; addItem keeps the two in the same order.
	 */
	public class MusicAdapter extends ArrayAdapter<Song> {



		String mQuery;

		ArrayList<Song> items = new ArrayList<Song>();



		/**
		 * Songs ticked while in delete mode; the receiver deletes them on OK and empties the list
		 * on cancel.
		 */
		public ArrayList<Song> checked = new ArrayList<Song>();



		public MusicAdapter(Context context, int resId, String query) {
			super(context, resId);
			mQuery = query;
		}

		/**
		 * Uses the fragment's own view, so it works only after onCreateView has returned;
		 * onCreateView passes its freshly inflated view instead, because getView() is still null
		 * there.
		 */
		public MusicAdapter init() {
			return init(null);
		}

		public MusicAdapter init(View v) {
			if(v == null) {
				v = OfflineFragment.this.getView();
			}
			// Both lists are emptied first, so reloading on every updateAdd broadcast does not
			// duplicate rows.
			clear();
			items.clear();
			DB db = new DB(getContext());
			ArrayList<Song> songs = db.getSongs(null);
			for(Song s : songs) {
				addItem(s);
			}


			// After the last song is deleted, the reload finds zero songs and shows the warning.
			if(getCount() == 0) {
				v.findViewById(R.id.empty_warning).setVisibility(View.VISIBLE);
			}
			else {
				v.findViewById(R.id.empty_warning).setVisibility(View.GONE);
			}

			return this;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {


			// A new row is inflated for every position, so the tick state cannot carry over from
			// an old row and has to be restored from checked.
			View v = LayoutInflater.from(getContext()).inflate(
					R.layout.net_row_with_checkbox, null);
			Song s = items.get(position);
			if (s != null) {
				TextView title = (TextView)v.findViewById(R.id.title);
				TextView artist = (TextView)v.findViewById(R.id.artist);

				title.setText(s.title);
				artist.setText(s.artist);

				// selection checkbox is only shown while in delete mode
				if(mDeleting) {
					// setChecked runs before the change listener below is attached, so restoring
					// the tick does not add or remove entries in checked.
					if(checked.contains(items.get(position))) {
						((CheckBox)v.findViewById(R.id.checked)).setChecked(true);
					}
					else {
						((CheckBox)v.findViewById(R.id.checked)).setChecked(false);
					}
					v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
				}
				else {
					v.findViewById(R.id.checked).setVisibility(View.GONE);
				}


				v.findViewById(R.id.add_to_list).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mPlayerService == null) return;
						// Queues only this song; Player.addSongs skips it if a song with the same
						// id is already queued.
						mPlayerService.addSongs(getItem(position));
					}
				});

				v.findViewById(R.id.play_to_list).setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if(mPlayerService == null) return;
						// The player replaces its queue with the whole list and starts at the
						// tapped row.
						mPlayerService.play(items, position);
					}
				});

				((CheckBox)v.findViewById(R.id.checked)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if(isChecked) {
							checked.add(items.get(position));
						}
						else {
							checked.remove(items.get(position));
						}
					}
				});

			}
			return v;
		}

		public void addItem(Song s) {
			if (s != null) {
				add(s);
				items.add(s);
				notifyDataSetChanged();
			}
		}

	}

	/**
	 * Read by getView on each redraw and changed only by the delete receiver.
	 */
	boolean mDeleting = false;

	ListView mList;

	/**
	 * Null until onServiceConnected runs and again after onDisconnected.
	 */
	Player mPlayerService = null;

	ServiceConnection mPlayerConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mPlayerService = null;

		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			mPlayerService = ((Player.LocalBinder)service).getService()	;

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both receivers live from onCreate to onDestroy and use mList, which onCreateView sets.
		getActivity().registerReceiver(receiver, new IntentFilter("delete"));
		getActivity().registerReceiver(receiverAdd, new IntentFilter("ru.obrelix.updateAdd"));
	}

	@Override
	public void onDestroy() {
		getActivity().unregisterReceiver(receiverAdd);
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onPause() {
		getActivity().unbindService(mPlayerConnection);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		Intent i = new Intent(getActivity(), Player.class);
		getActivity().startService(i);
		// A bind with flags 0 does not create the service, so startService beforehand makes sure
		// it exists and keeps it running after the unbind in onPause.
		getActivity().bindService(i, mPlayerConnection, 0);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts with another target, or with none (read as 0), are ignored.
			if(intent.getIntExtra("target", 0) == 1) {
				int action = intent.getIntExtra("action", 0);
				switch(action) {
				case 0://show
					mDeleting = true;
					break;
				case 1://ok
					mDeleting = false;
					DB db = new DB(getActivity());
					// The deletion goes to the database only; the updateAdd broadcast below makes
					// receiverAdd reload the rows from it.
					db.removeSongs(((MusicAdapter)(mList.getAdapter())).checked);
					Intent i = new Intent("ru.obrelix.updateAdd");
					getActivity().sendBroadcast(i);
					break;
				case 2://cancel
					mDeleting = false;

					((MusicAdapter)(mList.getAdapter())).checked.clear();
					break;
				}

				((MusicAdapter)(mList.getAdapter())).notifyDataSetChanged();

			}
		}
	};

	BroadcastReceiver receiverAdd = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// A list's own scroll offset stays 0; its position is the first visible row and that
			// row's top.
			int first = mList.getFirstVisiblePosition();
			// With no rows laid out, the offset falls back to 0.
			int top = mList.getChildCount() > 0 ? mList.getChildAt(0).getTop() : 0;
			// Setting the adapter again jumps back to the top, which is why first and top are
			// saved before and restored after.
			mList.setAdapter(((MusicAdapter)(mList.getAdapter())).init());
			((MusicAdapter)(mList.getAdapter())).notifyDataSetChanged();
			mList.setSelectionFromTop(first, top);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.main_offline, container, false);


		mList = ((ListView)v.findViewById(R.id.list_offline));
		mList.setAdapter(new MusicAdapter(getActivity(), R.layout.net_row, null).init(v));
		((ListView)v.findViewById(R.id.list_offline)).setOnItemClickListener(new ItemListenerOffline());
		((ListView)v.findViewById(R.id.list_offline)).setOnItemLongClickListener(new ItemLongListenerOffline());

		return v;
	}

	class ItemListenerOffline implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The service is bound asynchronously after each resume.
			if(mPlayerService == null) return;
			mPlayerService.play(((MusicAdapter)parent.getAdapter()).items, position);

		}
	}

	class ItemLongListenerOffline implements AdapterView.OnItemLongClickListener {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			if(mPlayerService == null) return true;
			// A long press only appends the song, while a short press replaces the whole queue;
			// returning true consumes the press so no click follows.
			mPlayerService.addSongs(((MusicAdapter)parent.getAdapter()).items.get(position));
			return true;
		}
	}
}
