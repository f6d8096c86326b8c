/*
 * Gets an API token for a caller, either from shared preferences or from a login and password
 * dialog whose sign-in button starts a SignIn task. The request runs on a background thread, and
 * onPostExecute then runs on the main thread. A good token is stored and passed to the same
 * callback. A failure shows a toast and calls getToken again with force set, so the dialog comes
 * back until the user signs in or cancels. Cancel closes the dialog without ever calling the
 * callback.
 */
package ru.obrelix;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in: hands the API token to the callback. The token is kept in prefs "vkmusic" under
 * "auth_key"; a stored one is given at once unless a new one is forced.
 */
public class AuthDialog {

	public interface AuthCallback {
		void auth(String token);
	}

	public static void getToken(Context c, AuthCallback cb) {
		getToken(c, false, cb);
	}

	/**
	 * With force false and a stored token, the callback runs before this returns; otherwise it
	 * runs later, after the dialog and the network task.
	 */
	public static void getToken(final Context c, boolean force, final AuthCallback cb) {
		final SharedPreferences sp = c.getSharedPreferences("vkmusic", Context.MODE_PRIVATE);
		String token = sp.getString("auth_key", null);
		if (!force && token != null) {
			cb.auth(token);
			return;
		}
		final View v = LayoutInflater.from(c).inflate(R.layout.auth, null);
		new AlertDialog.Builder(c).setTitle(R.string.auth).setView(v)
				.setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String login = ((EditText) v.findViewById(R.id.login)).getText().toString();
						String password = ((EditText) v.findViewById(R.id.password)).getText().toString();
						// Each click starts a new task; login and password reach doInBackground as
						// p[0] and p[1], in that order.
						new SignIn(c, cb, sp).execute(login, password);
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create().show();
	}

	/**
	 * Asks the sign-in URL for a token. The result is the token, "" when the login is refused, or
	 * null when the server cannot be reached; both failures say so and ask again.
	 */
	static class SignIn extends AsyncTask<String, Void, String> {
		Context c;
		AuthCallback cb;
		SharedPreferences sp;

		SignIn(Context c, AuthCallback cb, SharedPreferences sp) {
			this.c = c;
			this.cb = cb;
			this.sp = sp;
		}

		@Override
		protected String doInBackground(String... p) {
			// Starts empty, so a reply with no body fails to parse and ends in the JSONException
			// branch as a refusal.
			String result = "";
			try {
				URL url = new URL(Config.AUTH + "?grant_type=password" +
						"&username=" + URLEncoder.encode(p[0], "UTF-8") +
						"&password=" + URLEncoder.encode(p[1], "UTF-8"));
				URLConnection conn = url.openConnection();
				conn.setReadTimeout(10000);
				InputStreamReader stream = new InputStreamReader(conn.getInputStream(), "UTF-8");
				char[] b = new char[1024];
				int n;
				while ((n = stream.read(b)) > 0)
					result += new String(b, 0, n);
				stream.close();
				// A JSON reply without access_token, such as an error object, gives "" and is
				// treated as refused, like text that does not parse.
				return new JSONObject(result).optString("access_token", "");
			} catch (IOException e) {
				// Any IOException from opening or reading the connection maps to null, the
				// network-error case.
				return null;
			} catch (JSONException e) {
				return "";
			}
		}

		@Override
		protected void onPostExecute(String token) {
			// Both failures loop back: the toast says which one it was, and force true makes
			// getToken show the dialog again even though an older token may be stored.
			if (token == null || token.length() == 0) {
				Toast.makeText(c, token == null ? R.string.network_error : R.string.auth_refused, Toast.LENGTH_SHORT).show();
				getToken(c, true, cb);
				return;
			}
			// commit writes before the callback runs, so later getToken calls find the new token.
			sp.edit().putString("auth_key", token).commit();
			cb.auth(token);
		}
	}
}
