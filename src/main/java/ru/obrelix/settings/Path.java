/*
 * Lets the user pick a new storage folder for songs, then moves every .mp3 file out of the current
 * one into it. Browsing works as on the export screen: FoldersAdapter.refresh sets current, which
 * save reads. save moves the files on an AsyncTask behind a progress dialog. Once all have moved,
 * it points Config.PATH at the new folder and stores that path in preferences, so later reads of
 * Config.PATH use it.
 */
package ru.obrelix.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;

import ru.obrelix.Config;
import ru.obrelix.PlayerActivity;
import ru.obrelix.R;

public class Path extends SherlockActivity {
	ListView folders;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(getSharedPreferences("VKMusic", SherlockActivity.MODE_PRIVATE).getInt("theme", R.style.Theme_HoloEverywhereLight_Sherlock));
		setContentView(R.layout.path);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		folders = (ListView)findViewById(R.id.folder_list);
		folders.setAdapter(new FoldersAdapter());
		((FoldersAdapter)folders.getAdapter()).refresh(Config.PATH.getAbsolutePath());
		folders.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				FoldersAdapter adapter = (FoldersAdapter)folders.getAdapter();
				adapter.refresh(adapter.files.get(position));
				
			}
		});
		
	}
	
	public class FoldersAdapter extends BaseAdapter {
		ArrayList<String> files = new ArrayList<String>();
		
		/**
		 * Skips any path whose list() is null, so current only names a folder that could be
		 * listed; the list keeps only subfolders, as absolute paths.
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
			// Shows the part after the last slash, e.g. Songs for /mnt/sdcard/Songs; a new row is
			// inflated on each call.
			view = LayoutInflater.from(Path.this).inflate(R.layout.string_row, parent,false);
			((TextView)view.findViewById(R.id.title)).setText(files.get(position).split("/")[files.get(position).split("/").length-1]);
			
			return view;
		}
		
	}
	
	public void save(View v){
		final String newPath = ((FoldersAdapter)folders.getAdapter()).current.getAbsolutePath();
		// Picking the folder already in use does nothing, since there is nothing to move.
		if(!Config.PATH.getAbsolutePath().equals(newPath)){
			final ProgressDialog dialog = ProgressDialog.show(Path.this, "", getResources().getString(R.string.moving), true);
			new AsyncTask<Void, Void, Void>(){

				@Override
				protected Void doInBackground(Void... params) {
					// The loop ends only once no name left in Config.PATH ends with ".mp3". Each
					// pass renames the first .mp3 file, so a folder there (the new one may be
					// inside) is left alone.
					FilenameFilter mp3 = new FilenameFilter() {
						
						@Override
						public boolean accept(File dir, String filename) {
							return filename.endsWith(".mp3");
						}
					};
					// listFiles is read again on each pass because every move shrinks the set;
					// e.g. three mp3 files take three passes.
					while(Config.PATH.listFiles(mp3).length>0){
						File f = Config.PATH.listFiles(mp3)[0];
						// The file name is kept, so files named after song ids still match after
						// the move. renameTo fails across storage volumes; the file is then copied
						// and the original deleted. Should that fail too, the move stops and the
						// old folder stays the storage path.
						File to = new File(newPath, f.getName());
						// Because of short-circuit order, copy runs only after renameTo fails, and
						// delete only after copy succeeds, so a failed copy never removes the
						// source.
						if(!f.renameTo(to) && !(copy(f, to) && f.delete()))
							return null;
					}
					SharedPreferences prefs = getSharedPreferences("vkmusic", SherlockActivity.MODE_PRIVATE);
					// Config.PATH changes only after every file has moved, and before the path is
					// saved, so the static field the export screen reads and the stored "path"
					// value agree.
					Config.PATH = new File(newPath);
					prefs.edit().putString("path", newPath).commit();
					return null;
				}
				
				// Dismisses on the UI thread after the move ends, whether it finished or stopped
				// early.
				protected void onPostExecute(Void res){
					dialog.dismiss();
				}
				
			}.execute();
		}
		
	}
	
	/**
	 * Copies the bytes of from into to; false when either file can't be read or written.
	 */
	static boolean copy(File from, File to) {
		try {
			FileInputStream reader = new FileInputStream(from);
			FileOutputStream writer = new FileOutputStream(to);
			byte[] buf = new byte[4096];
			int read;
			// read returns -1 at end of input, and each pass writes only the bytes read into the
			// 4096-byte buffer.
			while((read = reader.read(buf))>0){
				writer.write(buf, 0, read);
			}
			writer.close();
			reader.close();
			// Returns true only after both streams close; an IOException at any step, including a
			// missing source, gives false.
			return true;
		} catch (IOException e) {
			return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Uses the same menu as the export screen, which supplies the add and up items handled
		// below.
		getSupportMenuInflater().inflate(R.menu.export_activity_menu, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consumed = false;
		super.onOptionsItemSelected(item);
		switch(item.getItemId()) {
		case android.R.id.home:
			consumed = true;
			Intent i = new Intent(Path.this, PlayerActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			break;
		case R.id.add:
			consumed = true;
			final View v = LayoutInflater.from(Path.this).inflate(R.layout.playlist_add_dialog, null);
			new AlertDialog.Builder(Path.this)
				.setView(v)
				.setPositiveButton("ok", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						String name = ((TextView)v.findViewById(R.id.name)).getText().toString();
						FoldersAdapter adapter = (FoldersAdapter)folders.getAdapter();
						// The typed name becomes a folder inside the one shown; refresh opens it,
						// or leaves the view as is when it couldn't be made.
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
			// getParent is null at the root, so up stops there.
			if(adapter.current.getParent()!=null){
				adapter.refresh(adapter.current.getParent());
			}
			break;
		}
		return consumed;
	}
}
