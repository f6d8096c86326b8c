/*
 * Settings screen that applies the saved theme, opens the storage-path and export folder screens,
 * and returns to the player on up.
 */
package ru.obrelix.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;

import ru.obrelix.PlayerActivity;
import ru.obrelix.R;

public class Settings extends SherlockActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(getSharedPreferences("VKMusic", MODE_PRIVATE).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.settings);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setTitle(R.string.settings);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			consumed = true;
			// CLEAR_TOP brings back the player already in the task instead of stacking a new one.
			Intent i = new Intent(Settings.this, PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		}
		return consumed;
	}
	
	/**
	 * The View parameter fits a click handler and isn't used; starts the screen that moves songs
	 * to another folder.
	 */
	public void path(View v){
		Intent i = new Intent(Settings.this, Path.class);
		startActivity(i);
	}
	
	/**
	 * Starts the screen that copies songs out under artist-title names.
	 */
	public void export(View v){
		Intent i = new Intent(Settings.this, Export.class);
		startActivity(i);
	}
}
