/*
 * Fetches one page of up to 10 search results at a given offset and feeds them to a MusicAdapter.
 * The loading footer is shown before the request and removed after it, and parsed songs reach the
 * adapter one at a time on the UI thread. A network failure or a reply that cannot be parsed ends
 * in a toast, while an API error hands recovery to the adapter's reconnect.
 */
package ru.obrelix;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TaskJ extends AsyncTask<Void, Song, String> {
	SearchActivity.MusicAdapter mAdapter;
	String mToken;
	String query;
	int offset;
	
	public TaskJ(String token, SearchActivity.MusicAdapter adapter, String q, int off) {
		mAdapter = adapter;
		mToken = token;
		this.query = q;
		this.offset = off;
	}
	
	@Override
	protected String doInBackground(Void... arg0) {
		String result = "";
		try {
			// The query is URL-encoded as UTF-8, and each request asks for 10 results starting at
			// offset.
			URL url = new URL(Config.API + "audio.search?" +
					"access_token=" + mToken +
					"&q=" + URLEncoder.encode(query, "UTF-8") +
					"&count=10&" +
					"offset=" + offset);
			URLConnection conn = url.openConnection();
			conn.setReadTimeout(10000);
			
			InputStreamReader stream = new InputStreamReader(conn.getInputStream());
			char[] b = new char[1024];
			
			int n;
			while ((n = stream.read(b)) > 0)
				result += new String(b, 0, n);
			stream.close();
			try {
				if (new JSONObject(result).has("error")) {
					// An error reply makes the adapter fetch a new token and restart; returning
					// null means no toast is shown.
					mAdapter.reconnect();
					return null;
				}
				JSONArray items = new JSONObject(result).getJSONArray("response");
				for (int i = 1; i < items.length(); i++) {
					JSONObject item = items.getJSONObject(i);
					Song s = new Song();
					s.artist = item.getString("artist");
					s.title = item.getString("title");
					s.url = item.getString("url");
					s.id = item.getInt("aid");
					s.owner = item.getInt("owner_id");
					// Each song reaches the adapter on the UI thread through onProgressUpdate as
					// soon as it is parsed.
					publishProgress(s);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				// A reply that is not the expected JSON is shown as a failure too.
				result = "error";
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
		mAdapter.addItem(s[0]);
	}
	
	public void onPreExecute() {
		mAdapter.showFooter();
	}
	
	protected void onPostExecute (String s){
		if (s != null && s.equals("error"))
			Toast.makeText(mAdapter.getContext(), R.string.network_error, Toast.LENGTH_SHORT).show();
		// The footer is removed in every outcome, which lets getView request the next page again.
		mAdapter.hideFooter();
	}
}
