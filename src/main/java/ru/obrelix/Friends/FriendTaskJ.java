/*
 * Downloads a user's audio list from the audio.get endpoint on a worker thread and streams each
 * parsed track into a FriendsAudio.MusicAdapter. onPreExecute shows the adapter's loading footer.
 * doInBackground fetches and parses the JSON and hands every Song to onProgressUpdate through
 * publishProgress. onPostExecute hides the footer again. An error object in the reply makes the
 * adapter reconnect, which asks for a new token and reloads.
 */
package ru.obrelix.Friends;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.obrelix.Config;
import ru.obrelix.Song;

public class FriendTaskJ extends AsyncTask<Void,Song,String> {
	FriendsAudio.MusicAdapter mAdapter;
	String mToken;
	int offset;
	String uid;
	public FriendTaskJ(String token, FriendsAudio.MusicAdapter adapter, String uid, int offset) {
		this.mAdapter=adapter;
		this.mToken=token;
		this.uid=uid;
		this.offset=offset;
	}
	/**
	 * Returns null when the server reports an error, after asking the adapter to reconnect. It
	 * returns "error" when reading or parsing fails, and the raw reply text otherwise. Only
	 * "error" makes onPostExecute show a toast.
	 */
	@Override
	protected String doInBackground(Void... arg0) {
		URL url;
		String result="";
		try {
			// With no uid, the request carries only the token.
			if (uid!=null) {
				url = new URL(Config.API + "audio.get?access_token="+mToken+"&uid="+uid);
			} else
				url = new URL(Config.API + "audio.get?access_token="+mToken);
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
				if(new JSONObject(result).has("error")) {
					mAdapter.reconnect();
					return null;
				}
				JSONArray data = new JSONObject(result).getJSONArray("response");
				// Entry 0 of the response array is skipped, so rows start at index 1.
				for(int i=1;i<data.length();i++) {
					JSONObject object = data.getJSONObject(i);
					Song s = new Song();
					s.artist = object.getString("artist");
					s.title = object.getString("title");
					s.url = object.getString("url");
					s.id = object.getInt("aid");
					s.owner = object.getInt("owner_id");
					// Each Song goes to the UI thread one at a time, so the list grows while
					// parsing continues.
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
	@Override
	public void onPreExecute() {
		mAdapter.showFooter();
	}
	@Override
	protected void onPostExecute(String s) {
		if(s!=null&&s.equals("error"))
		{
			Toast.makeText(mAdapter.getContext(), "\u2013\u042d\u2013\u00b5\u2014\u0413\u2013\u0456\u2013\u221e\u2013\u0457\u2013\u040a\u2014\u0411\u2014\u041c \u2013\u045a\u2013\u040a\u2013\u0456\u2013\u0407\u2013\u0457\u2014\u041e\u2014\u0417\u2013\u0404\u2014\u0412\u2014\u041c\u2014\u0411\u2014\u041f \u2013\u0407 \u2014\u0411\u2013\u00b5\u2014\u0410\u2013\u2264\u2013\u00b5\u2014\u0410\u2014\u0413. \u2013\u042f\u2013\u040a\u2013\u045a\u2014\u0410\u2013\u040a\u2013\u00b1\u2014\u0413\u2013\u0454\u2014\u0412\u2013\u00b5 \u2013\u045a\u2013\u040a\u2013\u0408\u2013\u2202\u2013\u00b5.", Toast.LENGTH_SHORT).show();
		}
		mAdapter.hideFooter();
	}
	
}
