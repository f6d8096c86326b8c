package ru.obrelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.obrelix.settings.Export;
import ru.obrelix.settings.Path;
import ru.obrelix.settings.Settings;

/** Player, NowPlayingActivity, media buttons, calls, and Settings' Path and Export. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
	PlayerActivity a;
	DB db;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.store(1, "ДДТ", "Осень", 0);
		Host.store(2, "Кино", "Кукушка", 0);
		Host.store(3, "Сплин", "Выхода нет", 0);
		a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		Host.idle();
		db = new DB(a);
	}

	static int image(View button) {
		return shadowOf(((ImageButton) button).getDrawable()).getCreatedFromResId();
	}

	int current() {
		return Host.player.getCurrentPlaying().id;
	}

	@Test
	public void tapPlaysAndControlBarToggles() {
		ListView offline = (ListView) ((android.support.v4.app.Fragment) a.mAdapter.instantiateItem(a.mPager, 1)).getView().findViewById(R.id.list_offline);
		offline.performItemClick(null, 1, 1);
		Host.idle();
		assertTrue(Host.player.isPlaying());
		Notification n = shadowOf(Host.player).getLastForegroundNotification();
		assertEquals(NowPlayingActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("Кино", ((TextView) a.findViewById(R.id.control_artist)).getText().toString());
		assertEquals("Кукушка", ((TextView) a.findViewById(R.id.control_title)).getText().toString());
		assertEquals(R.drawable.ic_media_stop, image(a.findViewById(R.id.play)));
		a.findViewById(R.id.play).performClick();
		assertFalse(Host.player.isPlaying());
		assertEquals(R.drawable.ic_media_play, image(a.findViewById(R.id.play)));
		a.findViewById(R.id.play).performClick();
		assertTrue(Host.player.isPlaying());
		a.findViewById(R.id.next).performClick();
		assertEquals(3, current());
	}

	@Test
	public void nextAndPrevWrapAndSongsGoOn() {
		Host.player.play(db.getSongs(null), 2);
		Host.player.next();
		assertEquals(1, current());
		Host.player.prev();
		assertEquals(3, current());
		Host.player.addSongs(db.getSongs(null));
		assertEquals(3, Host.player.getPlayList().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(181));
		assertEquals(1, current());
		assertTrue(Host.player.isPlaying());
	}

	@Test
	public void nowPlayingMarksSeeksDeletesAndClears() {
		Host.player.play(db.getSongs(null), 1);
		a.findViewById(R.id.up).performClick();
		NowPlayingActivity now = Robolectric.buildActivity(NowPlayingActivity.class, shadowOf(a).getNextStartedActivity()).setup().get();
		Host.idle();
		ListView list = (ListView) now.findViewById(R.id.list_offline);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(0xFF33B5E5, ((ColorDrawable) list.getAdapter().getView(1, null, list).getBackground()).getColor());
		assertEquals("Кукушка", ((TextView) now.findViewById(R.id.now_playing)).getText().toString());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		SeekBar seek = (SeekBar) now.findViewById(R.id.seek);
		assertEquals(180000, seek.getMax());
		assertTrue(seek.getProgress() >= 1500);
		SeekBar.OnSeekBarChangeListener l = shadowOf(seek).getOnSeekBarChangeListener();
		l.onStartTrackingTouch(seek);
		seek.setProgress(90000);
		l.onStopTrackingTouch(seek);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(seek.getProgress() >= 90000 && seek.getProgress() < 92000);

		now.findViewById(R.id.next).performClick();
		assertEquals(3, current());
		now.findViewById(R.id.prev).performClick();
		now.findViewById(R.id.play).performClick();
		assertFalse(Host.player.isPlaying());
		now.findViewById(R.id.play).performClick();
		assertTrue(Host.player.isPlaying());

		shadowOf(now).clickMenuItem(R.id.delete);
		assertEquals(View.VISIBLE, now.findViewById(R.id.bottom_bar).getVisibility());
		((CheckBox) list.getAdapter().getView(1, null, list).findViewById(R.id.checked)).setChecked(true);
		now.findViewById(R.id.endDelete).performClick();
		Host.idle();
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(3, current());
		assertTrue(Host.player.isPlaying());

		shadowOf(now).clickMenuItem(R.id.clear);
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(Host.player.isPlaying());
	}

	static void press(int key) {
		Intent i = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, key));
		RuntimeEnvironment.getApplication().sendBroadcast(i);
		Host.idle();
	}

	@Test
	public void mediaButtonsReachThePlayer() {
		Host.player.play(db.getSongs(null), 0);
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		assertEquals(2, current());
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		assertEquals(1, current());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertFalse(Host.player.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		assertTrue(Host.player.isPlaying());
	}

	@Test
	public void callsPausePlayback() {
		Host.player.play(db.getSongs(null), 0);
		TelephonyManager tm = (TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING, "+70000000000");
		Host.idle();
		assertFalse(Host.player.isPlaying());
		Host.player.resume();
		a.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL));
		Host.idle();
		assertFalse(Host.player.isPlaying());
	}

	static void menu(android.app.Activity screen, int item, String dialogAnswer) {
		shadowOf(screen).clickMenuItem(item);
		if (dialogAnswer != null) {
			AlertDialog d = Host.dialog();
			((EditText) d.findViewById(R.id.name)).setText(dialogAnswer);
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			Host.idle();
		}
	}

	@Test
	public void settingsMovesAndExportsTheSongs() throws Exception {
		File old = Config.PATH;
		Settings settings = Robolectric.buildActivity(Settings.class).setup().get();
		settings.path(null);
		Path path = Robolectric.buildActivity(Path.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		assertEquals(old.getAbsolutePath(), path.getTitle().toString());
		menu(path, R.id.add, "Музыка");
		File moved = new File(old, "Музыка");
		assertEquals(moved.getAbsolutePath(), path.getTitle().toString());
		path.save(null);
		Host.waitFor(() -> Config.PATH.equals(moved));
		assertEquals(moved.getAbsolutePath(), path.getSharedPreferences("vkmusic", 0).getString("path", null));
		assertArrayEquals(new String[]{"1.mp3", "2.mp3", "3.mp3"}, sorted(moved.list()));
		assertArrayEquals(new String[]{"Музыка"}, old.list());
		Host.player.play(db.getSongs(null), 1);
		assertTrue(Host.player.isPlaying());

		settings.export(null);
		Export export = Robolectric.buildActivity(Export.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		menu(export, R.id.up, null);
		menu(export, R.id.add, "Экспорт");
		File out = new File(moved.getParentFile(), "Экспорт");
		export.save(null);
		Host.waitFor(() -> out.list().length == 3);
		assertArrayEquals(new String[]{"ДДТ-Осень.mp3", "Кино-Кукушка.mp3", "Сплин-Выхода нет.mp3"}, sorted(out.list()));
		assertArrayEquals(java.nio.file.Files.readAllBytes(new File(moved, "2.mp3").toPath()),
				java.nio.file.Files.readAllBytes(new File(out, "Кино-Кукушка.mp3").toPath()));

		// onto another storage volume, where a file can't be renamed into
		File other = new File("/dev/shm", "music" + System.nanoTime());
		other.mkdirs();
		try {
			((Path.FoldersAdapter) ((ListView) path.findViewById(R.id.folder_list)).getAdapter()).refresh(other.getAbsolutePath());
			path.save(null);
			Host.waitFor(() -> Config.PATH.equals(other));
			assertArrayEquals(new String[]{"1.mp3", "2.mp3", "3.mp3"}, sorted(other.list()));
			assertArrayEquals(new byte[]{'I', 'D', '3', 2}, java.nio.file.Files.readAllBytes(new File(other, "2.mp3").toPath()));
			assertArrayEquals(new String[0], moved.list());
		} finally {
			for (File f : other.listFiles())
				f.delete();
			other.delete();
		}
	}

	static String[] sorted(String[] names) {
		Arrays.sort(names);
		return names;
	}
}
