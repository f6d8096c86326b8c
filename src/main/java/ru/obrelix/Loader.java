package ru.obrelix;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Loader extends Service {

	private final IBinder mBinder = new LocalBinder();
	public class LocalBinder extends Binder {
		public Loader getService(){
			return Loader.this;
		}
	}
	private ArrayList<Song> songs = new ArrayList<Song>();
	NotificationManager mManager;
	private Notification notification;
	private AsyncTask<Void,Integer,Void> task;
	/**
	 * Listeners are held weakly so the service does not keep them alive; cleared references are
	 * skipped when notifying.
	 */
	ArrayList<WeakReference<OnListChangeListener>> callback = new ArrayList<WeakReference<OnListChangeListener>>();
	WeakReference<OnProgressChange> progressCallback = new WeakReference<OnProgressChange>(null);

	public interface OnListChangeListener{
		public void onListChange(ArrayList<Song> list);
	}
	public interface OnProgressChange{
		public void onProgressChange(int pos,int count);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@SuppressWarnings("unchecked")
	public void addToTask(Song newSong){
		// The download loop's thread takes songs out of the same list.
		synchronized(songs){
			songs.add(newSong);
		}

		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notification = new Notification(R.drawable.stat_sys_download, getResources().getString(R.string.remain)+ songs.size(),
				System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.loader_notification);
		contentView.setProgressBar(R.id.progressBar, 100, 0, false);
		// songs is non-empty here because the new song was just added; the count after the title
		// excludes the head song.
		contentView.setTextViewText(R.id.text, songs.get(0).title+" ("+getResources().getString(R.string.and_more)+(songs.size()-1)+")");
		notification.contentView = contentView;

		Intent notificationIntent = new Intent(this, DownloadActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        notificationIntent, 0);
		notification.contentIntent = contentIntent;
		// Every update uses id 13, so it replaces the previous notification; onPostExecute cancels
		// the same id.
		mManager.notify(13,notification);

		for(int i=0;i < callback.size();i++){
			if(callback.get(i).get() != null){
				callback.get(i).get().onListChange(songs);
			}
		}

		// Only one download loop runs at a time; a running Task picks up the new song from the
		// shared list. It starts last, once the notification above is built.
		if(task == null || task.getStatus() != AsyncTask.Status.RUNNING){
			task = new Task().execute();
		}
	}

	class Task extends AsyncTask<Void,Integer,Void>{

		int mRead = 0;
		int mSleep = 5;
		// The song whose bytes mRead counts.
		Song mSong;

		@Override
		protected void onProgressUpdate(Integer... progress) {
			// Two kinds of progress share this channel. A leading 1 marks byte progress. An empty
			// publishProgress() marks a queue change, so the notification and listeners are
			// rebuilt.
			if(progress != null && progress.length > 0 && progress[0] == 1){
				// The notification is only touched here, on the UI thread, which also replaces it.
				notification.contentView.setProgressBar(R.id.progressBar, progress[1], progress[2], false);
				mManager.notify(13,notification);
				if(progressCallback.get() != null){
					// Byte progress arrives as (1, contentLength, bytesRead); the listener gets
					// bytesRead as pos and the length as count.
					progressCallback.get().onProgressChange(progress[2], progress[1]);
				}
			}else{
				mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				if(songs.size() == 0){
					notification = new Notification(R.drawable.stat_sys_download_done_static, getResources().getString(R.string.complete),
							System.currentTimeMillis());
				}else{
					notification = new Notification(R.drawable.stat_sys_download, getResources().getString(R.string.remain)+ songs.size(),
							System.currentTimeMillis());
				}

				RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.loader_notification);
				contentView.setProgressBar(R.id.progressBar, 100, 0, false);
				if(songs.size() > 0) contentView.setTextViewText(R.id.text, songs.get(0).title+" ("+getResources().getString(R.string.and_more)+(songs.size()-1)+")");
				notification.contentView = contentView;

				Intent notificationIntent = new Intent(Loader.this, DownloadActivity.class);
				PendingIntent contentIntent = PendingIntent.getActivity(Loader.this, 0,
				        notificationIntent, 0);
				notification.contentIntent = contentIntent;
				mManager.notify(13,notification);

				for(int i=0;i < callback.size();i++){
					if(callback.get(i).get() != null){
						callback.get(i).get().onListChange(songs);
					}
				}

				Intent i = new Intent("ru.obrelix.updateAdd");
				sendBroadcast(i);
			}
			
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			while(songs.size() > 0){
				// The head song is taken once, so a song the user removes meanwhile is not
				// mistaken for the one that follows it.
				Song song;
				synchronized(songs){
					if(songs.isEmpty()) break;
					song = songs.get(0);
				}
				if(song != mSong) mRead = 0;
				mSong = song;
				try {
					URL url = new URL(song.url);
					HttpURLConnection conn = (HttpURLConnection) url.openConnection();

					conn.setReadTimeout(10000);
					// mRead survives a failed attempt and is reset only after a song completes or
					// leaves the queue, so a retry asks the server to continue from the byte count
					// already received and appends what follows to the file.
					conn.setRequestProperty("Range", "bytes="+mRead+"-");

					InputStream stream = conn.getInputStream();

					if(!Config.PATH.exists()){
						Config.PATH.mkdirs();
					}
					File songFile = new File(Config.PATH,song.id+".mp3");
					FileOutputStream writer = new FileOutputStream(songFile, mRead > 0);
					byte[] buffer = new byte[4096]; 
					int count;
					int last = 0;
					while((count = stream.read(buffer)) > 0){
						mRead += count;
						// Updates only after more than 100000 new bytes, which is 25 full reads of
						// the 4096-byte buffer, to limit notification traffic.
						if(mRead - last > 100000){
							last = mRead;
							publishProgress(1, conn.getContentLength(), mRead);
						}
						writer.write(buffer, 0, count);
					}
					writer.flush();
					writer.close();
					stream.close();
					DB db = new DB(Loader.this);

					// The entry is removed only after its file is written, so a failed attempt
					// retries the same song. A song removed from the queue meanwhile is not
					// recorded.
					synchronized(songs){
						if(songs.remove(song)) db.addSong(song);
					}
					mRead = 0;
					mSleep = 5;
					publishProgress();
					
				} catch (MalformedURLException e) {
					e.printStackTrace();
					// Such a song can never download, so it leaves the queue for the next one.
					synchronized(songs){
						songs.remove(song);
					}
					publishProgress();
				} catch (IOException e) {
					e.printStackTrace();
					Log.d("test",mSleep+"sleep");
					try {
						Thread.sleep(mSleep*1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					// The wait doubles from 5 s while under 60: 5, 10, 20, 40, 80, then stays at
					// 80 s until a success resets mSleep to 5.
					if(mSleep<60) mSleep*=2;
				} 
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// A song queued after the loop saw an empty list, while this task still counted as
			// running, gets a new loop.
			if(songs.size() > 0) task = new Task().execute();
			else ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).cancel(13);
		}

	}

	@Override
	public boolean onUnbind(Intent intent){
		if(songs.size() == 0){
			stopSelf();
		}
		return false;
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }
	public void setCallback(OnListChangeListener cb){
		// A screen registers again on each resume; it is kept once.
		for(WeakReference<OnListChangeListener> c : callback){
			if(c.get() == cb) return;
		}
		callback.add(new WeakReference<OnListChangeListener>(cb));
	}
	public void setProgressCallback(OnProgressChange cb){
		progressCallback = new WeakReference<OnProgressChange>(cb);
	}
	@SuppressWarnings("unchecked")
	public void removeSong(ArrayList<Song> list){
		synchronized(songs){
			for(int i=0;i<list.size();i++){
				for(int j=0;j<songs.size();j++){
					// Matches by id and removes only the first queued entry for each requested song.
					if(list.get(i).id == songs.get(j).id){
						songs.remove(j);
						break;
					}
				}
			}
		}
		mManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		notification = new Notification(R.drawable.stat_sys_download, getResources().getString(R.string.remain)+ songs.size(),
				System.currentTimeMillis());

		RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.loader_notification);
		contentView.setProgressBar(R.id.progressBar, 100, 0, false);
		if(songs.size() > 0) contentView.setTextViewText(R.id.text, songs.get(0).title+" ("+getResources().getString(R.string.and_more)+(songs.size()-1)+")");
		notification.contentView = contentView;

		Intent notificationIntent = new Intent(this, DownloadActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
		        notificationIntent, 0);
		notification.contentIntent = contentIntent;
		mManager.notify(13,notification);
		
		for(int i=0;i < callback.size();i++){
			if(callback.get(i).get() != null){
				callback.get(i).get().onListChange(songs);
			}
		}
	}
	public ArrayList<Song> getSongs(){
		// Returns the live queue, not a copy, so changes by callers reach the download loop.
		return songs;
	}
}
