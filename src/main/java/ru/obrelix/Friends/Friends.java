/*
 * Lists the signed-in user's friends by name and opens FriendsAudio for the one tapped. onCreate
 * requests a token through AuthDialog, sets up the list and its click handler, then calls
 * getFriends. getFriends loads friends.get in a background task and fills the adapter's parallel
 * name and uid lists on the UI thread. When the server answers with an error, the task asks
 * AuthDialog for a fresh token and calls getFriends again once it arrives. The Home button returns
 * to PlayerActivity, clearing the activities above it.
 */
package ru.obrelix.Friends;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrelix.AuthDialog;
import ru.obrelix.Config;
import ru.obrelix.PlayerActivity;
import ru.obrelix.R;

public class Friends extends SherlockActivity {
	ListView list;
	FriendsAdapter adapter;
	String mToken;
	ProgressDialog dialog;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences sp = getSharedPreferences("VKMusic", MODE_PRIVATE);
		// The theme is set before setContentView so the layout is inflated with it; a missing
		// stored theme falls back to the light HoloEverywhere style.
		setTheme(sp.getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.friends);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// The friends layout is shared with FriendsAudio; its all control is hidden on this
		// screen.
		findViewById(R.id.all).setVisibility(View.GONE);
		list = (ListView) findViewById(R.id.list);
		adapter = new FriendsAdapter();
		this.setTitle(R.string.friends_music);
	
	AuthDialog.getToken(this, new AuthDialog.AuthCallback() {
		public void auth(String token) {
			mToken = token;
		}
	});
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The same position indexes both names and uids, so the two lists must be filled
				// in pairs.
				String uid = adapter.uids.get(position);
				Intent i = new Intent(Friends.this,FriendsAudio.class);
				i.putExtra("uid", uid);
				i.putExtra("name", adapter.names.get(position));
				startActivity(i);
			}
		});
		getFriends();
	}
	/**
	 * Shows a progress dialog, fetches the friends ordered by name and fills the adapter. The
	 * dialog is dismissed in onPostExecute.
	 */
	public void getFriends() {
		dialog = new ProgressDialog(this);
		dialog.show();
		adapter.names.clear();
		new AsyncTask<Void,Void,Void>() {
			// Filled on the worker thread and handed to the adapter on the UI thread.
			ArrayList<String> names = new ArrayList<String>();
			ArrayList<String> uids = new ArrayList<String>();
			// Set only on an IOException, so JSON problems and server error replies never show the
			// network toast.
			boolean failed;
			protected Void doInBackground(Void... arg0) {
				URL url;
				String result="";
				try {
					url = new URL(Config.API + "friends.get?access_token="+mToken+"&fields=uid,first_name,last_name&order=name");
					URLConnection urlc = url.openConnection();
					urlc.setReadTimeout(10000);
					InputStreamReader inputReader = new InputStreamReader(urlc.getInputStream());
					char[] buff = new char[1024];
					int n;
					// Only the n chars this read filled are taken.
					while ((n = inputReader.read(buff)) > 0) {
						result+=new String(buff, 0, n);
					}
					inputReader.close();
					try {
						// On an error reply the worker returns early with empty lists, and
						// onPostExecute still runs and dismisses the dialog. The re-auth callback
						// then starts a new getFriends with its own dialog.
						if(new JSONObject(result).has("error")) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AuthDialog.getToken(Friends.this, true, new AuthDialog.AuthCallback() {
										public void auth(String token) {
											mToken = token;
											getFriends();
										}
									});
								}
							});
							return null;
						}
						JSONArray data = new JSONObject(result).getJSONArray("response");
						// Index 0 of the response is skipped. Each later entry adds one name and
						// one uid, which keeps both lists the same length.
						for(int i=1;i<data.length();i++) {
							JSONObject object = data.getJSONObject(i);
							String first_name = object.getString("first_name");
							String last_name = object.getString("last_name");
							String uid = object.getString("uid");
							names.add(first_name+" "+last_name);
							uids.add(uid);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					failed = true;
				}
				return null;
			}
			@Override
			protected void onPostExecute(Void s) {
				adapter.names.addAll(names);
				adapter.uids.addAll(uids);
				adapter.notifyDataSetChanged();
				if(failed) {
					Toast.makeText(Friends.this, R.string.network_error, Toast.LENGTH_SHORT).show();
				}
				dialog.dismiss();
			}
		}.execute();
		
		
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
	 * Holds friend names and uids at matching positions. getCount and getItem use only names, and
	 * the row id is just the position.
	 */
	public class FriendsAdapter extends BaseAdapter
	{
		ArrayList<String> names;
		ArrayList<String> uids;
		public FriendsAdapter() {
			names = new ArrayList<String>();
			uids = new ArrayList<String>();
		}
		@Override
		public int getCount() {
			return names.size();
		}

		@Override
		public Object getItem(int position) {
			return names.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View v, ViewGroup parent) {
			// Every call inflates a fresh row and ignores the recycled view passed in.
			v = LayoutInflater.from(Friends.this).inflate(R.layout.string_row, parent, false);
			TextView title = (TextView) v.findViewById(R.id.title);
			title.setText(names.get(index));
			return v;
		}
		
	}
}
