/*
 * Lets the user browse folders under storage and copy every saved song into the chosen one under a
 * readable name. onCreate fills the list from Config.PATH. Tapping a row, the up item and creating
 * a folder all go through FoldersAdapter.refresh, which sets current, the folder save later reads.
 * save copies on an AsyncTask behind a progress dialog and leaves Config.PATH and the original
 * files as they are.
 */
package ru.obrelix.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import ru.obrelix.Config;
import ru.obrelix.DB;
import ru.obrelix.PlayerActivity;
import ru.obrelix.R;
import ru.obrelix.Song;

public class Export extends SherlockActivity {
	ListView folders;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme must be set before setContentView so the inflated views use it; the stored int
		// is a style resource id, and the light theme is used when none is saved.
		setTheme(getSharedPreferences("VKMusic", SherlockActivity.MODE_PRIVATE).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.export);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		folders = (ListView)findViewById(R.id.folder_list);
		folders.setAdapter(new FoldersAdapter());
		((FoldersAdapter)folders.getAdapter()).refresh(Config.PATH.getAbsolutePath());
		folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				FoldersAdapter adapter = (FoldersAdapter)folders.getAdapter();
				adapter.refresh(adapter.files.get(position));
				
			}
		});
		
	}
	
	public class FoldersAdapter extends BaseAdapter {
		ArrayList<String> files = new ArrayList<String>();
		
		/**
		 * A path whose list() is null, such as a plain file or an unreadable folder, is ignored,
		 * so current, files and the title stay as before. Example: a folder holding a.mp3 and
		 * Music yields files = [that folder + "/Music"].
		 */
		public void refresh(String path){
			if(new File(path)!=null && new File(path).list()!=null){
				current = new File(path);
				files.clear();
				for(int i = 0; i<current.list().length; i++){
					if(current.listFiles()[i].isDirectory()){
						files.add(current.listFiles()[i].getAbsolutePath());
					}
				}
				setTitle(path);
				notifyDataSetChanged();
			}
		}
		File current;

		@Override
		public int getCount() {
			return files.size();
		}

		@Override
		public Object getItem(int position) {
			return files.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A new row is inflated on each call; the title is the text after the last slash, so
			// /sdcard/Music shows Music.
			view = LayoutInflater.from(Export.this).inflate(R.layout.string_row, parent,false);
			((TextView)view.findViewById(R.id.title)).setText(files.get(position).split("/")[files.get(position).split("/").length-1]);
			
			return view;
		}
		
	}
	
	/**
	 * Nothing happens when the chosen folder is the storage folder itself, since the copies would
	 * land beside their sources.
	 */
	public void save(View v){
		final String newPath = ((FoldersAdapter)folders.getAdapter()).current.getAbsolutePath();
		if(!Config.PATH.getAbsolutePath().equals(newPath)){
			final ProgressDialog dialog = ProgressDialog.show(Export.this, "", getResources().getString(R.string.exporting), true);
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					ArrayList<Song> songs = new DB(Export.this).getSongs(null);
					for(int i = 0; i<songs.size(); i++){
						File old = new File(Config.PATH, songs.get(i).id+".mp3");
						File newF = new File(newPath, songs.get(i).artist+"-"+songs.get(i).title+".mp3");
						FileInputStream reader;
						FileOutputStream writer;
						try {
							// Canonical paths resolve .. and links, and the trailing separator
							// keeps a sibling such as /sdcard/Music2 from passing as inside
							// /sdcard/Music.
							String base = new File(newPath).getCanonicalPath();
							if(!base.endsWith(File.separator)){
								base += File.separator;
							}
							// An artist or title holding a slash or .. can resolve outside the
							// chosen folder, and that song is skipped.
							if(!newF.getCanonicalPath().startsWith(base)){
								continue;
							}
							reader = new FileInputStream(old);
							writer = new FileOutputStream(newF);
							byte[] buf = new byte[1024];
							int read;
							while((read = reader.read(buf))>0){
								writer.write(buf, 0, read);
							}
							writer.flush();
							writer.close();
							reader.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					return null;
				}
				
				// Runs on the UI thread after every song has been tried, so the dialog closes
				// whether or not the copies worked.
				protected void onPostExecute(Void res){
					dialog.dismiss();
				}
				
			}.execute();
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.export_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			consumed = true;
			Intent i = new Intent(Export.this, PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.add:
			consumed = true;
			final View v = LayoutInflater.from(Export.this).inflate(R.layout.playlist_add_dialog, null);
			new AlertDialog.Builder(Export.this)
				.setView(v)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						String name = ((TextView)v.findViewById(R.id.name)).getText().toString();
						FoldersAdapter adapter = (FoldersAdapter)folders.getAdapter();
						// The new folder is made inside the one being browsed, and mkdirs also
						// creates missing parents. refresh then opens it, or keeps the old view if
						// it couldn't be made.
						File f = new File(adapter.current, name);
						f.mkdirs();
						adapter.refresh(f.getAbsolutePath());
					}
				})
				.create().show();
			break;
		case R.id.up:
			consumed = true;
			FoldersAdapter adapter = (FoldersAdapter)folders.getAdapter();
			// At the root getParent is null, so up does nothing there.
			if(adapter.current.getParent()!=null){
				adapter.refresh(adapter.current.getParent());
			}
			break;
		}
		return consumed;
	}
}
