/*
 * Background service that owns one MediaPlayer and a queue of songs, and plays files named after
 * each song's id from Config.PATH. Screens bind in-process through LocalBinder and call play,
 * addSongs, stop, next and the rest. A "ru.obrelix.MUSIC" broadcast drives play-pause, next and
 * previous, and a ringing phone or an outgoing call pauses playback. Playback observers are held
 * weakly, pruned once collected, told of start and stop, and polled with the position every 500
 * ms; one weakly held listener hears queue changes. current indexes playList, and playPrivate
 * always plays playList.get(current) while holding the service in the foreground with an ongoing
 * notification.
 */
package ru.obrelix;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class Player extends Service {

	
	/**
	 * Values of the "action" extra in the MUSIC broadcast; a missing extra reads as 0 and is
	 * ignored.
	 */
	public static final int ACTION_PLAY_PAUSE = 1;
	public static final int ACTION_NEXT = 2;
	public static final int ACTION_PREV = 3;
	ComponentName mRemoteControlResponder;
	AudioManager aManager;


	public interface MusicCallBack
	{
		void onStartPlay(Song data);
		void onStopPlay();
		void onSeek(int current, int duration);
	}

	public interface PlaylistChanged
	{
		public void onPlayListChanged(ArrayList<Song> list);
	}

	private MediaPlayer player;


	// Binder given to clients
	private final IBinder mBinder = new LocalBinder();


	/**
	 * Only one listener is kept; each setPlaylistCallback replaces it.
	 */
	private WeakReference<PlaylistChanged> playlistCallback;
	/**
	 * Set by the three-argument play; the two-argument play resets it to the empty string.
	 */
	String mPlaylist = "";



	// observers of playback events
	private ArrayList<WeakReference<MusicCallBack>> callback = new ArrayList<WeakReference<MusicCallBack>>();


	ArrayList<Song> playList = new ArrayList<Song>();
	/**
	 * Index in playList of the song playing or about to play.
	 */
	int current = 0;


	BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			switch(intent.getIntExtra("action", 0))
			{
			case ACTION_PLAY_PAUSE:
				if(isPlaying()) {
					stop();
				}
				else {
					if(playList != null && playList.size() > 0)
						play(null, -1);
				}
				break;
			case ACTION_NEXT:
				next();
				break;
			case ACTION_PREV:
				prev();
				break;
			}
		}
	};

	BroadcastReceiver phoneOutReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
				stop();
			}
		}
	};

	PhoneStateListener phoneStateListener = new PhoneStateListener() {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {


			// Only ringing pauses; playback does not restart when the call ends.
			if(state == TelephonyManager.CALL_STATE_RINGING)
			{
				stop();
			}

			super.onCallStateChanged(state, incomingNumber);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();

		mRemoteControlResponder = new ComponentName(getPackageName(),
				RemoteControlReceiver.class.getName());
		aManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Hardware media-button events are routed to RemoteControlReceiver.
		aManager.registerMediaButtonEventReceiver(mRemoteControlResponder);

		registerReceiver(receiver, new IntentFilter("ru.obrelix.MUSIC"));
		registerReceiver(phoneOutReceiver, new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL));

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		aManager.unregisterMediaButtonEventReceiver(mRemoteControlResponder);
		if(player != null) {
			player.release();
		}

		unregisterReceiver(receiver);
		unregisterReceiver(phoneOutReceiver);

		TelephonyManager mgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if(mgr != null) {
			mgr.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		}
	}

	/**
	 * Class used for the client Binder.
	 */
	public class LocalBinder extends Binder {
		Player getService() {
			// Return this instance so clients can call public methods
			return Player.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}


	public boolean isPlaying()
	{
		// False before the first play and while paused.
		return player != null && player.isPlaying();
	}

	/**
	 * Matches on id against the whole queue, so repeats inside songs are also dropped: with queue
	 * ids {3,5} and songs {5,7,7}, only one 7 is added, giving {3,5,7}. The listener is told even
	 * when nothing was added.
	 */
	public void addSongs(ArrayList<Song> songs) {

		for(int i = 0; i < songs.size(); i++) {
			boolean flag = true;
			for(int j = 0; j < playList.size(); j++) {
				if(songs.get(i).id == (playList.get(j).id)) {
					flag = false;
				}
			}
			if(flag) {
				playList.add(songs.get(i));
			}
		}
		if(playlistCallback != null && playlistCallback.get() != null)
			playlistCallback.get().onPlayListChanged(playList);
	}

	public void addSongs(Song song) {

		boolean flag = true;
		for(int j = 0; j < playList.size(); j++) {
			if(song.id == (playList.get(j).id)) {
				flag = false;
			}
		}
		if(flag) {
			playList.add(song);
		}


		if(playlistCallback != null && playlistCallback.get() != null)
			playlistCallback.get().onPlayListChanged(playList);
	}


	public void play(ArrayList<Song> songs, int position, String plName)
	{
		mPlaylist = plName;
		playPrivate(songs, position);
	}
	
	
	public void play(ArrayList<Song> songs, int position)
	{
		mPlaylist = "";
		playPrivate(songs, position);
	}

	/**
	 * Continues from the paused position and reads playList.get(current), so the queue must still
	 * hold that song.
	 */
	public void resume()
	{
		if(player != null) {
			this.player.start();

			for(int i = 0; i < callback.size(); i++) {
				if(callback.get(i) != null && callback.get(i).get() != null) {
					callback.get(i).get().onStartPlay(playList.get(current));
				}
				else if(callback.get(i) != null){
					callback.remove(i--);
				}
			}
			Intent notificationIntent = new Intent(this, NowPlayingActivity.class);
			notificationIntent.putExtra("action", PlayerActivity.ACTION_PLAY);

			NotificationCompat.Builder nb =
					new NotificationCompat.Builder(this)
					.setAutoCancel(false)
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_media_play)
					.setContentText(getResources().getString(R.string.playing) + playList.get(current).title)
					.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent,
							PendingIntent.FLAG_CANCEL_CURRENT))
							.setWhen(System.currentTimeMillis())
							.setContentTitle("VKMusic")
							.setDefaults(Notification.DEFAULT_LIGHTS);

			@SuppressWarnings("deprecation")
			Notification notification = nb.getNotification();
			startForeground(1, notification);



		}
	}


	/**
	 * Does nothing when no list is given and the queue is empty. A given list is copied into
	 * playList with current reset to 0, then any position other than -1 overrides it: play(list of
	 * 4, 2) starts at index 2, while next and prev pass null and -1 to keep the current index they
	 * set.
	 */
	private void playPrivate(ArrayList<Song> songs, int position) {

		if(songs != null || playList.size() != 0) {
			if(player == null) {
				player = new MediaPlayer();
			}
			else {
				// Resetting returns the player to idle so that setDataSource can be called again.
				player.reset();
			}

			if(songs != null) {
				playList.clear();
				playList.addAll(songs);

				if(playlistCallback != null && playlistCallback.get() != null)
					playlistCallback.get().onPlayListChanged(songs);

				current = 0;
			}

			if(position != -1)
				current = position;

			if(playList.size() > 0) {
				Intent notificationIntent = new Intent(this, NowPlayingActivity.class);
				notificationIntent.putExtra("action", PlayerActivity.ACTION_PLAY);

				NotificationCompat.Builder nb =
						new NotificationCompat.Builder(this)
						.setAutoCancel(false)
						.setOngoing(true)
						.setSmallIcon(R.drawable.ic_media_play)
						.setContentText(getResources().getString(R.string.playing) + playList.get(current).title)
						.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent,
								PendingIntent.FLAG_CANCEL_CURRENT))
								.setWhen(System.currentTimeMillis())
								.setContentTitle("VKMusic")
								.setDefaults(Notification.DEFAULT_LIGHTS);

				@SuppressWarnings("deprecation")
				Notification notification = nb.getNotification();
				startForeground(1, notification);
				try {

					// Creating the folder does not create the file; a missing file still raises
					// IOException in the handler below.
					if(!Config.PATH.exists())
						Config.PATH.mkdirs();

					// The file name is the song id plus ".mp3", so id 42 reads 42.mp3.
					FileInputStream fis = new FileInputStream(new File(Config.PATH, playList.get(current).id + ".mp3"));
					FileDescriptor fd = fis.getFD();

					player.setDataSource(fd );
					// The player keeps its own copy of the descriptor.
					fis.close();
					// prepare blocks the calling thread until the file is ready.
					player.prepare();
					player.start();

					for(int i = 0; i < callback.size(); i++) {
						if(callback.get(i) != null && callback.get(i).get() != null) {
							callback.get(i).get().onStartPlay(playList.get(current));
						}
						else if(callback.get(i) != null){
							callback.remove(i--);
						}
					}


					// On completion, next wraps from the last song to the first, so the queue
					// loops without end.
					player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

						@Override
						public void onCompletion(MediaPlayer mp) {
							next();
						}
					});


				} catch (IOException e) {
					e.printStackTrace();
					// Nothing plays, so the notification goes and the observers are told.
					stopForeground(true);
					for(WeakReference<MusicCallBack> c : callback) {
						if(c.get() != null) {
							c.get().onStopPlay();
						}
					}
				}
			}
		}




	}

	public void stop()
	{
		// The notification is removed even when nothing is playing; pause keeps the position for
		// resume.
		stopForeground(true);
		if(player != null && player.isPlaying()) {
			this.player.pause();

			for(int i = 0; i < callback.size(); i++) {
				if(callback.get(i) != null && callback.get(i).get() != null) {
					callback.get(i).get().onStopPlay();
				}
				else if(callback.get(i) != null){
					callback.remove(i--);
				}
			}
		}
	}

	public void next()
	{
		// With 3 songs, current 2 wraps to 0; with an empty queue it becomes 0 and play does
		// nothing.
		current++;
		if(current >= playList.size()) {
			current = 0;
		}
		play(null, -1);
	}

	public void prev()
	{
		// With 3 songs, current 0 wraps to 2.
		current--;
		if(current < 0) {
			current = playList.size() - 1;
		}
		play(null, -1);
	}

	public void seekTo(int progress) {
		if(player != null) {
			player.seekTo(progress);
		}
	}

	public void setPlaylistCallback(PlaylistChanged cb) {
		playlistCallback = new WeakReference<PlaylistChanged>(cb);
	}

	public void setCallback(MusicCallBack cb)
	{
		// A screen registers again on each resume; it is kept once.
		for(WeakReference<MusicCallBack> c : callback) {
			if(c.get() == cb) return;
		}
		callback.add(new WeakReference<MusicCallBack>(cb));

		// Polling starts only when the first observer arrives and stops itself once every observer
		// has been pruned; the next first observer starts it again.
		if(callback.size() == 1) {
			// report playback position every 500 ms while observers exist
			final Handler handler = new Handler();
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					for(int i = 0; i < callback.size(); i++) {
						if(callback.get(i) != null && callback.get(i).get() != null) {
							if(player != null) {
								callback.get(i).get().onSeek(player.getCurrentPosition(), player.getDuration());
							}								
						}
						else if(callback.get(i) != null){
							callback.remove(i--);
						}
					}
					if(callback.size() > 0)
						new Handler().postDelayed(this, 500);
				}
			}, 500);
		}
	}

	/**
	 * Returns the live queue, not a copy, so changes a caller makes alter the queue.
	 */
	public ArrayList<Song> getPlayList() {
		return playList;
	}

	/**
	 * Needs a non-empty queue; current is the index that next, prev and removeSongs maintain.
	 */
	public Song getCurrentPlaying() {
		return getPlayList().get(current);
	}

	/**
	 * Positions are found with indexOf, which uses Song.equals. For queue [A,B,C,D] with current 2
	 * (C), removing [A,C] sets flag for C and raises fix to 2 for A; the queue becomes [B,D],
	 * current becomes 2-2=0, and next() then moves to 1, which is D, the song after C. Removing
	 * only [A] gives current 2-1=1, which is still C.
	 */
	public void removeSongs(ArrayList<Song> songs) {
		boolean flag = false;
		int fix = 1;
		for(int i = 0; i < songs.size(); i++) {
			if(playList.indexOf(songs.get(i)) == current) {
				flag = true;
			}
			if(playList.indexOf(songs.get(i)) < current && playList.indexOf(songs.get(i)) >= 0) {
				fix++;
			}
		}

		playList.removeAll(songs);

		// the extra step back is only needed when next() moves forward again
		current = current - (flag ? fix : fix - 1);

		if(flag) {
			next();
		}

		playlistCallback.get().onPlayListChanged(playList);	
	}


	/**
	 * Empties the queue, pauses any playback and tells the listener.
	 */
	public void clear() {
		playList.clear();
		stop();
		playlistCallback.get().onPlayListChanged(playList);
	}
	
	public String getPlaylist() {
		return mPlaylist;
	}
}
