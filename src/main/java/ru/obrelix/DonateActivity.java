/*
 * A screen with two exits, the Save button and the action bar's home, which both end in back().
 * Only Save writes a preference.
 */
package ru.obrelix;

import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

/**
 * Where an unpaid user is sent: tells what a donation unlocks and the device id the unlock code is
 * given for, and stores the code the user enters under "payed". PlayerActivity's check judges it.
 */
public class DonateActivity extends SherlockActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setTheme comes before setContentView so the inflated views take the chosen theme; the id
		// is read from the "VKMusic" prefs.
		setTheme(getSharedPreferences("VKMusic", 0).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.donate);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		// Concatenating with "" turns a null device id into the text "null" rather than failing.
		String deviceId = "" + ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		((TextView) findViewById(R.id.text)).setText(getString(R.string.donate_text, deviceId));
	}

	public void save(View v) {
		String code = ((EditText) findViewById(R.id.code)).getText().toString().trim();
		// trim drops spaces and line breaks left by pasting; an empty field stores an empty code.
		getSharedPreferences("vkmusic", MODE_PRIVATE).edit().putString("payed", code).commit();
		back();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == android.R.id.home) {
			back();
			return true;
		}
		// false leaves other items to the default handling.
		return false;
	}

	/**
	 * Back to PlayerActivity with CLEAR_TOP, which makes it anew, so its paid check runs again.
	 */
	private void back() {
		Intent intent = new Intent(this, PlayerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}
}
