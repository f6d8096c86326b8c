package ru.obrelix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The device's part under Robolectric: it makes the app's services and hands out their binders
 * when a screen binds them, and decodes the stored files (media info for the MediaPlayer shadow).
 */
public class Host {
	public static Player player;
	public static Loader loader;

	public static void start() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(180000, 0));
		player = service(app, Player.class);
		loader = service(app, Loader.class);
	}

	static <T extends Service> T service(Application app, Class<T> cls) {
		T s = Robolectric.buildService(cls).create().get();
		Intent i = new Intent(app, cls);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(i, new ComponentName(app, cls), s.onBind(i));
		return s;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
