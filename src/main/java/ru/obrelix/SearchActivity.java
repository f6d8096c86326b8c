/*
 * Searches tracks as the user types and lets a tap queue a result for download. Each edit builds a
 * MusicAdapter whose TaskJ fetches pages of results into it, and drawing the last row asks for the
 * next page while the loading footer is absent. Taps go to the Loader service, bound from onResume
 * to onPause, which reports its download list back through onListChange. That list and the stored
 * ids from DB drive each row's done and progress indicators. An API error makes the adapter fetch
 * a new token and restart the search.
 */
package ru.obrelix;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class SearchActivity extends SherlockActivity implements Loader.OnListChangeListener {
	ListView mList;
	String mToken;
	/**
	 * Null until the Loader binds in onResume, and set back to null when the service disconnects.
	 */
	Loader mBoundService = null;
	
	/**
	 * Snapshot of the Loader's download list; null until the first onListChange, which
	 * checkProgress treats as empty.
	 */
	ArrayList<Song> downloading;
	ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceDisconnected(ComponentName name) {
	        mBoundService = null;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	    	mBoundService = ((Loader.LocalBinder)service).getService();
	    	mBoundService.setCallback(SearchActivity.this);
	    }
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The theme has to be set before setContentView to take effect; it comes from the stored
    	// "theme" preference, with the light theme as the default.
    	setTheme(this.getSharedPreferences("VKMusic", 0).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
        setContentView(R.layout.main);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        getSupportActionBar().setHomeButtonEnabled(true);
        // mToken stays null until this callback runs, and each TaskJ keeps the token that was
        // current when it was built.
        AuthDialog.getToken(this, new AuthDialog.AuthCallback() {
        	public void auth(String token) {
        		mToken = token;
        	}
        });
        
        EditText search = (EditText)findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
        	public void	onTextChanged(CharSequence s, int start, int before, int count) {}
        	public void	beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {
				EditText search = (EditText)findViewById(R.id.search);
				mList = (ListView)findViewById(R.id.list);
				// Every edit drops the old list and builds a fresh adapter for the whole text,
				// whose init starts the first page at offset 0.
				mList.setAdapter(new MusicAdapter(SearchActivity.this, R.layout.net_row, search.getText().toString()).init());
				mList.setOnItemClickListener(new ItemListener());
			}
        });
    }

    class ItemListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The list wraps the adapter because of the loading footer, so the MusicAdapter is
			// unwrapped to reach its songs and status checks.
			MusicAdapter adapter = (MusicAdapter)((HeaderViewListAdapter)parent.getAdapter()).getWrappedAdapter();
			// The loading row below the results is no song.
			if (position >= adapter.getCount())
				return;
			// A tap queues the song only if it is neither stored locally nor already in the
			// download list, so repeat taps add nothing.
			if (adapter.checkExist(adapter.getItem(position).id) == false
				&& adapter.checkProgress(adapter.getItem(position).id) == false)
				mBoundService.addToTask(adapter.getItem(position));
		}
    }
    
    @Override
    public void onPause() {
    	unbindService(mConnection);
    	super.onPause();
    }
    
    @Override
    public void onResume(){
    	super.onResume();
    	Intent i = new Intent(this, Loader.class);
	    this.startService(i);
	    // Flag 0 means the bind does not create the service itself; startService above does that,
	    // and the bind then attaches to it.
	    bindService(i, mConnection, 0);
    }
    
	public void onListChange(ArrayList<Song> s) {
		downloading = new ArrayList<Song>();
		downloading.addAll(s);
		if (mList != null) {
			((MusicAdapter)((HeaderViewListAdapter)mList.getAdapter()).getWrappedAdapter()).reloadExists();
			((MusicAdapter)((HeaderViewListAdapter)mList.getAdapter()).getWrappedAdapter()).notifyDataSetChanged();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent i = new Intent(this, PlayerActivity.class);
			// CLEAR_TOP returns to an existing PlayerActivity by closing the activities above it,
			// instead of stacking a new one.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			return true;
		default:
			return false;
		}
	}

	public class MusicAdapter extends ArrayAdapter<Song> {
		TaskJ task;
		String mQuery;
		View mFooter;
		/**
		 * Stored song ids read from DB; checkExist binary-searches this list, so it has to be in
		 * ascending order.
		 */
		ArrayList<Integer> exists;
		ArrayList<Song> items = new ArrayList<Song>();
		/**
		 * Item count at the last page request; getView asks for another page only after the count
		 * has grown past it.
		 */
		int mAsked;
		
		public MusicAdapter(Context context, int textViewResourceId, String query) {
			super(context, textViewResourceId);
			mQuery = query;
			mFooter = LayoutInflater.from(context).inflate(R.layout.loading_row, null);
		}
		
		public void reloadExists() {
			exists = new DB(getContext()).getIds();
		}
		
		public MusicAdapter init() {
			clear();
			items.clear();
			mAsked = 0;
			reloadExists();
			// A page still loading for this adapter is cancelled so its results do not mix with
			// the new search.
			if (task != null && task.getStatus() == AsyncTask.Status.RUNNING)
				task.cancel(true);
			
			task = new TaskJ(mToken, this, mQuery, 0);
			task.execute();
			return this;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
	        if (v == null) {
	            LayoutInflater vi = LayoutInflater.from(getContext());
	            v = vi.inflate(R.layout.net_row, null);
	        }
	        
	        // Drawing the last row, once no page is loading (the loading row is gone), asks once for
	        // the next page at offset items.size(). For example, with 10 loaded, drawing row 9 starts
	        // offset 10; a page that brings nothing new ends the paging.
	        if (position >= items.size() - 1 && items.size() > mAsked && mList.getFooterViewsCount() == 0) {
	        	mAsked = items.size();
	        	new TaskJ(mToken, this, mQuery, items.size()).execute();
	        }
	        
	        Song s = items.get(position);

	        if (s != null) {
	                TextView title = (TextView) v.findViewById(R.id.title);
	                TextView artist = (TextView) v.findViewById(R.id.artist);
	                
	                title.setText(s.title);
	                artist.setText(s.artist);
	                if (checkExist(s.id))
                		v.findViewById(R.id.indicator_done).setVisibility(View.VISIBLE);
                	else
                		v.findViewById(R.id.indicator_done).setVisibility(View.GONE);
	                if (checkProgress(s.id)) {
                		v.findViewById(R.id.indicator_progress).setVisibility(View.VISIBLE);
                		// checkProgress returned true, so downloading has an element 0; only the
                		// song at its head gets the spinning animation.
                		if (s.id == downloading.get(0).id)
                			v.findViewById(R.id.indicator_progress).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_small_holo));
                	} else {
                		// Rows are recycled, so an animation or indicator left over from another
                		// song has to be cleared here.
                		v.findViewById(R.id.indicator_progress).clearAnimation();
                		v.findViewById(R.id.indicator_progress).setVisibility(View.GONE);
                	}
	        }
	        
	        return v;
		}
		
		public void addItem(Song s) {
			if (s != null) {
				add(s);
				// items mirrors the adapter's contents and is what getView indexes and counts for
				// paging.
				items.add(s);
				notifyDataSetChanged();
			}
		}
		
		public boolean checkExist(int id) {
			List<Integer> tmp = new ArrayList<Integer>();
			tmp.addAll(exists);
			// Halves the copy until one id is left, and the upper half keeps the middle element.
			// For exists [3, 5, 8] and id 8, the middle 5 is lower, so [5, 8] remains, and its
			// middle 8 matches. For id 4, 5 is higher, so [3] remains and the final check fails.
			// An empty list returns false.
			while (tmp.size() > 1) {
				if (tmp.get(tmp.size() / 2) > id)
					tmp = tmp.subList(0, tmp.size() / 2);
				else
					if (tmp.get(tmp.size() / 2) < id)
						tmp = tmp.subList(tmp.size() / 2, tmp.size());
					else
						return true;
			}
			return tmp.size() == 1 && tmp.get(0) == id;
		}
		
		public boolean checkProgress(int id) {
			if (downloading == null || downloading.size() == 0)
	    		return false;
	    	
	    	for (Song s : downloading) {
	    		if (s.id == id)
	    			return true;
	    	}
	    	return false;
		}
		
		public void reconnect() {
			// TaskJ calls this from its background thread on an API error, so the token request is
			// posted to the UI thread; with the new token the current adapter restarts from offset
			// 0.
			SearchActivity.this.runOnUiThread(new Runnable() {
				public void run() {
					AuthDialog.getToken(SearchActivity.this, true, new AuthDialog.AuthCallback() {
			        	public void auth(String token) {
			        		mToken = token;
			        		((MusicAdapter)((HeaderViewListAdapter)mList.getAdapter()).getWrappedAdapter()).init();
			        	}
			        });
				}
			});
		}
		
		public void showFooter() {
			// getView treats the footer's presence as the loading flag, so the footer is added
			// only once.
			if (mList.getFooterViewsCount() == 0) {
				mList.addFooterView(mFooter);
				mFooter.findViewById(R.id.indicator_progress).startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.progress_small_holo));
			}
		}
		
		public void hideFooter() {
			mList.removeFooterView(mFooter);
		}
	}
}
