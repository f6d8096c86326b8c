/*
 * Syncs the user's music with the remote API in two background tasks, each shown behind a progress
 * dialog. Download reads the remote albums and songs, creates a local playlist per album, queues
 * songs not yet in DB on the Loader service and then fills the playlists. Upload adds each song DB
 * returns for upload to the remote account and stores the new id it gets back. The token comes
 * from the launching intent and from later activity results, and the Loader is bound between
 * onResume and onPause.
 */
package ru.obrelix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncActivity extends Activity {
	/**
	 * Starts as the "auth_key" extra of the launching intent and is replaced by each result that
	 * comes back with data.
	 */
	String mToken;
	/**
	 * Shared by both tasks: created in onPreExecute and dismissed in onPostExecute.
	 */
	ProgressDialog dialog;
	Loader mLoader;
	ServiceConnection mConnection = new ServiceConnection() {
	    public void onServiceDisconnected(ComponentName name) {
	    	mLoader = null;
	    }

	    public void onServiceConnected(ComponentName name, IBinder service) {
	    	mLoader = ((Loader.LocalBinder)service).getService();
	    }
	};
	
	
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.sync);
		mToken = this.getIntent().getStringExtra("auth_key");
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
	    bindService(i, mConnection, 0);
    }
	
	/**
	 * A result with data replaces the token and reruns the action named by the request code, 1 for
	 * download and 2 for upload; a result with no data does nothing.
	 */
	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		if (data != null) {
			mToken = data.getStringExtra("auth_key");
			if (requestCode == 1)
				download(null);
			if (requestCode == 2)
				upload(null);
		}
			
	}
	
	/**
	 * The View argument is not used, which lets onActivityResult call this with null.
	 */
	public void download(View v) {
		new WallLoader().execute();
	}
	
	public void upload(View v) {
		new WallUploader().execute();
	}
	
	public class WallUploader extends AsyncTask<Void, Song, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String result = "";
			try {
				// Each song is added through audio.add with its id and owner, and the id in the
				// reply replaces the old one in DB.
				ArrayList<Song> songs = new DB(SyncActivity.this).getSongsForUpload();
				
				for (Song s : songs) {
					int aid = s.id;
					URL url = new URL(Config.API + "audio.add?" +
							"access_token=" + mToken +
							"&aid=" + aid +
							"&oid=" + s.owner);
					URLConnection conn = url.openConnection();
					conn.setReadTimeout(10000);
					InputStreamReader stream = new InputStreamReader(conn.getInputStream());
					char[] b = new char[1024];
					// The reply string is reset for each song, because the read loop appends to
					// it.
					result = "";
					int n;
					while ((n = stream.read(b)) > 0)
						result += new String(b, 0, n);
					stream.close();
					// An error reply stops the loop and returns null, so the songs after it are
					// not sent and no toast appears.
					if (new JSONObject(result).has("error"))
						return null;
					int newId = new JSONObject(result).getInt("response");
					new DB(SyncActivity.this).updateAid(aid, newId);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				// Only a network failure returns "error", which onPostExecute shows as a toast.
				result = "error";
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return result;
		}
		
		@Override
		protected void onProgressUpdate(Song... s) {
			mLoader.addToTask(s[0]);
		}
		
		public void onPreExecute() {
			dialog = ProgressDialog.show(SyncActivity.this, SyncActivity.this.getResources().getString(R.string.wait),
                    SyncActivity.this.getResources().getString(R.string.adding), true, false);
		}
		
		protected void onPostExecute (String s){
			if (s != null && s.equals("error"))
				Toast.makeText(SyncActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			
			dialog.dismiss();
		}
	}
	
	public class WallLoader extends AsyncTask<Void, Song, String> {
		@Override
		protected String doInBackground(Void... arg0) {
			String result = "";
			Map<Integer, Integer> albums = new HashMap<Integer, Integer>();
			Map<Integer, ArrayList<Song>> albumsContent = new HashMap<Integer, ArrayList<Song>>();
			try {
				URL url = new URL(Config.API + "audio.getAlbums?access_token=" + mToken);
				URLConnection conn = url.openConnection();
				conn.setReadTimeout(10000);
				
				InputStreamReader stream = new InputStreamReader(conn.getInputStream());
				char[] b = new char[1024];
				
				int n;
				while ((n = stream.read(b)) > 0)
					result += new String(b, 0, n);
				stream.close();
				
				// A malformed album reply is only logged; the song list is still fetched, with no
				// albums to fill.
				try {
					if (new JSONObject(result).has("error"))
						return null;
					JSONArray items = new JSONObject(result).getJSONArray("response");
					for (int i = 1; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						String title = item.getString("title");
						int album_id = item.getInt("album_id");
						// Each remote album gets a new local playlist named by its title, and the
						// map stores the absolute value of the returned id under the album id.
						albums.put(album_id, Math.abs(new DB(SyncActivity.this).createPlaylist(title)));
						albumsContent.put(album_id, new ArrayList<Song>());
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				
				result = "";
				url = new URL(Config.API + "audio.get?access_token=" + mToken);
				conn = url.openConnection();
				conn.setReadTimeout(10000);
				
				stream = new InputStreamReader(conn.getInputStream());
				b = new char[1024];
				
				while ((n = stream.read(b)) > 0)
					result += new String(b, 0, n);
				stream.close();
				
				try {
					if (new JSONObject(result).has("error"))
						return null;
					JSONArray items = new JSONObject(result).getJSONArray("response");
					// Element 0 is the count, as in the album loop, so songs start at 1.
					for (int i = 1; i < items.length(); i++) {
						JSONObject item = items.getJSONObject(i);
						Song s = new Song();
						s.artist = item.getString("artist");
						s.title = item.getString("title");
						s.url = item.getString("url");
						s.id = item.getInt("aid");
						// A song with an album joins that album's list even if it is already
						// stored; only songs not yet in DB are queued for download.
						if (!item.isNull("album"))
							albumsContent.get(item.getInt("album")).add(s);
						if (new DB(SyncActivity.this).isExist(s.id) == false)
							publishProgress(s);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// After all songs are read, each album's collected songs go into its playlist,
				// including albums that collected none.
				Iterator<Integer> iter = albumsContent.keySet().iterator();
				while(iter.hasNext()) {
					int k = iter.next();
					new DB(SyncActivity.this).addToPlayList(albums.get(k), albumsContent.get(k));
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				result = "error";
			}
			
			return result;
		}
		
		@Override
		protected void onProgressUpdate(Song... s) {
			// Runs on the UI thread for each song published by doInBackground and queues it on the
			// bound Loader.
			mLoader.addToTask(s[0]);
		}
		
		public void onPreExecute() {
			dialog = ProgressDialog.show(SyncActivity.this, SyncActivity.this.getResources().getString(R.string.wait),
                    SyncActivity.this.getResources().getString(R.string.load_albums), true, false);
		}
		
		protected void onPostExecute (String s){
			if (s != null && s.equals("error"))
				Toast.makeText(SyncActivity.this, R.string.network_error, Toast.LENGTH_SHORT).show();
			
			dialog.dismiss();
		}
	}
}
