/*
 * Prepares each Robolectric test. start resets Config's folder and paid flag and gives the
 * MediaPlayer shadow a fixed duration. It also creates the Player and Loader services and
 * registers their binders, so an activity's bindService reaches these same objects. The other
 * helpers store songs as files plus DB rows, point Config's URLs at a local ApiServer, run the
 * main looper and drive the latest dialog. Tests call start before building any activity, because
 * the binders must already be registered.
 */
package ru.obrelix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ApiServer;

/**
 * The device's part under Robolectric: it makes the app's services and hands out their binders
 * when a screen binds them, and decodes the stored files (media info for the MediaPlayer shadow).
 * Tests also get the stand-in API server, with Config pointed at it.
 */
public class Host {
	public static Player player;
	public static Loader loader;
	public static ApiServer server;

	public static void start() {
		Application app = RuntimeEnvironment.getApplication();
		Config.PATH = new File(Environment.getExternalStorageDirectory(), "vkmusic");
		Config.PAYED = false;
		// Every data source reports 180000 ms and no preparation delay, whatever the file holds.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		player = service(app, Player.class);
		// The instances stay in static fields, so tests can inspect the objects the screens bind
		// to.
		loader = service(app, Loader.class);
	}

	public static void startServer() throws IOException {
		// The URLs below are built from the port the server reports, so they follow whatever port
		// it is on.
		server = new ApiServer(0, Path.of("stubs/data.tsv"));
		Config.API = "http://127.0.0.1:" + server.port() + "/method/";
		Config.AUTH = "http://127.0.0.1:" + server.port() + "/oauth/token";
	}

	public static void stop() {
		if (server != null)
			server.stop();
		// Works without startServer too; server is cleared either way, so the next test starts
		// with none.
		server = null;
	}

	static <T extends Service> T service(Application app, Class<T> cls) {
		T s = Robolectric.buildService(cls).create().get();
		Intent i = new Intent(app, cls);
		// Registers the binder for this component, so bindService with new Intent(context, cls),
		// as DownloadActivity sends, connects to s instead of creating another service.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), s.onBind(i));
		return s;
	}

	/** A stored song, as Loader leaves it: its file in Config.PATH and its row in DB. */
	public static Song store(int id, String artist, String title, int owner) throws IOException {
		Song s = new Song();
		s.id = id;
		s.artist = artist;
		s.title = title;
		s.owner = owner;
		s.url = "http://127.0.0.1/" + id;
		Config.PATH.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(Config.PATH, id + ".mp3"))) {
			// Four bytes ending in the id give each song's file different content.
			out.write(new byte[]{'I', 'D', '3', (byte) id});
		}
		// DB closes itself after addSong, so no connection stays open between stores.
		new DB(RuntimeEnvironment.getApplication()).addSong(s);
		return s;
	}

	/** Lays the screen out as a 480x800 device does for each frame. */
	public static boolean layout(Activity a) {
		View decor = a.getWindow().getDecorView();
		// EXACTLY specs force 480 by 800 whatever sizes the views ask for.
		decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		decor.layout(0, 0, 480, 800);
		return true;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the background work the condition waits for is done. */
	public static void waitFor(BooleanSupplier done) {
		// Twenty seconds of wall time, since the work runs on real background threads that idling
		// the looper does not advance.
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			// Idling first runs whatever the background threads posted to the main thread, then
			// the condition is checked.
			idle();
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static AlertDialog dialog() {
		// Robolectric records the last AlertDialog shown, so this returns the one from the most
		// recent show.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Answers the sign-in dialog the way a user does. */
	public static void signIn(String login, String password) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.login)).setText(login);
		((EditText) d.findViewById(R.id.password)).setText(password);
		// performClick runs the positive listener, which in the sign-in dialog starts the SignIn
		// task.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}
}
