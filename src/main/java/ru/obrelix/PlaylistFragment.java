/*
 * Lists the saved playlists from the database as page 2 of the main pager, and lets each row be
 * played, queued or selected for removal. The fragment binds to the Player service between resume
 * and pause, and every handler that uses the service returns early while it is unbound. Deletion
 * is driven by "delete" broadcasts. The receiver sets mDeleting, the adapter then shows checkboxes
 * and collects the ticked PlayList objects, and those are removed from the database when the
 * finish action arrives.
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
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment
{
	ListView mList;
	Player mPlayerService = null;
	ServiceConnection mPlayerConnection = new ServiceConnection()
	{

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			mPlayerService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mPlayerService = ((Player.LocalBinder) service).getService();

		}
	};
	/**
	 * True from a start broadcast (action 0) until a finish (1) or cancel (2); getView reads it to
	 * show the checkboxes.
	 */
	boolean mDeleting;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registered for the fragment's whole lifetime and paired with unregisterReceiver in
		// onDestroy.
		getActivity().registerReceiver(receiver, new IntentFilter("delete"));
	}
	
	@Override
	public void onDestroy()
	{
		getActivity().unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onPause()
	{
		getActivity().unbindService(mPlayerConnection);
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		Intent i = new Intent(getActivity(), Player.class);
		getActivity().startService(i);
    	getActivity().bindService(i, mPlayerConnection, 0);
	}

	class ItemListener implements AdapterView.OnItemClickListener
	{

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			// The service is bound asynchronously after each resume.
			if (mPlayerService == null) return;
			// Plays the clicked row's whole playlist, loaded by its pid, from track 0.
			mPlayerService.play(new DB(getActivity()).getPlayList(((MusicAdapter) adapterView.getAdapter()).items.get(i).pid), 0);
		}
	};
	
	BroadcastReceiver receiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			int target = intent.getIntExtra("target", 0);
			// Only broadcasts aimed at page 2 are handled, so the -1 target that PlayerActivity
			// sends for one back-stack case is ignored here.
			if(target != 2) return;
			int action = intent.getIntExtra("action", 0);
			switch(action)
			{
				/*Начало удаления*/
				case 0:
				{
					mDeleting = true;
					break;
				}
				/*Окончание удаления*/
				case 1:
				{
					mDeleting = false;
					// Deletes the ticked playlists from the database, then reloads the rows from
					// it.
					new DB(getActivity()).removePlaylist(((MusicAdapter)mList.getAdapter()).checked);
					((MusicAdapter)mList.getAdapter()).init();
					break;
				}
				/*Отмена удаления*/
				case 2:
				{
					mDeleting = false;
					((MusicAdapter)mList.getAdapter()).checked.clear();
					break;
				}
				
				// Action -1 only reloads the rows from the database.
				case -1:
				{
					((MusicAdapter)mList.getAdapter()).init();
					/*Принудительное обновление*/
				}
			}
			((MusicAdapter)mList.getAdapter()).notifyDataSetChanged();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.main_playlists, container, false);
		/*список плейлистов*/
		mList = (ListView) v.findViewById(R.id.list_offline);
		mList.setAdapter(new MusicAdapter(getActivity(), R.layout.net_row, null).init());
		mList.setOnItemClickListener(new ItemListener());
		return v;
	}

	// адаптер. отображает плейлисты.
	public class MusicAdapter extends ArrayAdapter<PlayList>
	{
		/**
		 * items mirrors the ArrayAdapter's own contents, since addItem adds to both, and it is
		 * what getView indexes. checked holds the PlayList objects ticked in delete mode.
		 */
		ArrayList<PlayList> items = new ArrayList<PlayList>();
		ArrayList<PlayList> checked = new ArrayList<PlayList>();
		/**
		 * expand is a run of songs starting at row expandPosition; while expand is null, the row
		 * buttons take the playlist branch.
		 */
		ArrayList<Song> expand = null;
		int expandPosition = -1;
		String mQuery;

		public MusicAdapter(Context context, int resource, String query)
		{
			super(context, resource);
			mQuery = query;

		}

		/**
		 * Rebuilds both lists from DB.getPlayLists and returns this, so the call can be chained
		 * when the adapter is set.
		 */
		public MusicAdapter init()
		{
			clear();
			items.clear();
			ArrayList<PlayList> songs = new DB(getContext()).getPlayLists();
			for (PlayList song : songs)
				addItem(song);
			return this;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			// A new row is inflated on every call (convertView is ignored), so the listeners
			// attached below always capture this row's position.
			View v = LayoutInflater.from(getContext()).inflate(R.layout.net_row_with_checkbox, null);
			final PlayList s = items.get(position);
			if (s != null)
			{
				TextView title = (TextView) v.findViewById(R.id.title);
				TextView artist = (TextView) v.findViewById(R.id.artist);
				title.setText(s.name);
				artist.setText(String.valueOf(s.pid));
				/*если идет удаление, отображаем чекбоксы и ставим галки*/
				if(mDeleting)
				{
					// The tick is restored from checked before the change listener is attached, so
					// restoring it does not add duplicates.
					if(checked.contains(items.get(position))) ((CheckBox)v.findViewById(R.id.checked)).setChecked(true);
					else ((CheckBox)v.findViewById(R.id.checked)).setChecked(false);
					v.findViewById(R.id.checked).setVisibility(View.VISIBLE);
				}
				else v.findViewById(R.id.checked).setVisibility(View.GONE);
				ImageButton add_to_list = (ImageButton) v.findViewById(R.id.add_to_list);
				add_to_list.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (mPlayerService == null) return;
						// Inside the expanded run a single song is queued; otherwise the row's
						// whole playlist is appended to the service's list.
						if (expand != null && position >= expandPosition && position < expandPosition + expand.size())
							mPlayerService.addSongs(expand.get(position - expandPosition));
						else
							mPlayerService.addSongs(new DB(getActivity()).getPlayList(getItem(position).pid));
					}
				});
				ImageButton play_to_list = (ImageButton) v.findViewById(R.id.play_to_list);
				play_to_list.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						if (mPlayerService == null) return;
						// Plays from the chosen song inside the expanded run, or otherwise from
						// track 0 of the row's playlist, passing the playlist name along.
						if (expand != null && position >= expandPosition && position < expandPosition + expand.size())
						{
							String artist = expand.get(position - expandPosition).artist;
							mPlayerService.play(new DB(getContext()).getSongs(artist), position - expandPosition, items.get(position - expandPosition).name);
						} else
							mPlayerService.play(new DB(getActivity()).getPlayList(getItem(position).pid), 0, items.get(position).name);
					}
				});
				((CheckBox)v.findViewById(R.id.checked)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						// checked is a plain list, so add keeps duplicates and remove takes out
						// one match by equals.
						if(isChecked) checked.add(items.get(position));
						else checked.remove(items.get(position));
					}
				});
			}
			return v;
		}

		public void addItem(PlayList s)
		{
			// Null playlists are skipped; each add notifies, so init triggers one redraw per row.
			if (s != null)
			{
				add(s);
				items.add(s);
				notifyDataSetChanged();
			}
		}
	}
}
