package ru.obrelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.obrelix.Friends.FriendsAudio;
import ru.obrelix.settings.Settings;

/** DownloadActivity's queue, and DonateActivity where an unpaid user is sent. */
@RunWith(RobolectricTestRunner.class)
public class QueueScreensTest {
	@After
	public void tearDown() {
		Host.stop();
	}

	@Test
	public void downloadScreenListsFollowsAndRemoves() throws Exception {
		Host.start();
		Host.startServer();
		RemoteTest.signedIn();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		FriendsAudio mine = Robolectric.buildActivity(FriendsAudio.class).setup().get();
		ListView tracks = RemoteTest.list(mine);
		Host.waitFor(() -> RemoteTest.rows(tracks).getCount() == 4 && tracks.getFooterViewsCount() == 0);
		// the downloads wait behind other work, as on a slow network, while the screen is used
		CountDownLatch busy = new CountDownLatch(1);
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... v) {
				try {
					busy.await();
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				return null;
			}
		}.execute();
		for (int i = 0; i < 3; i++)
			RemoteTest.tap(tracks, i);

		shadowOf(player).clickMenuItem(R.id.downloads);
		DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class, shadowOf(player).getNextStartedActivity()).setup().get();
		Host.idle();
		ListView queue = (ListView) downloads.findViewById(R.id.list);
		assertEquals(3, queue.getAdapter().getCount());
		View row = queue.getAdapter().getView(2, null, queue);
		assertEquals("Выхода нет", ((TextView) row.findViewById(R.id.title)).getText().toString());
		((CheckBox) row.findViewById(R.id.checked)).setChecked(true);
		downloads.remove(null);
		assertEquals(2, queue.getAdapter().getCount());

		busy.countDown();
		DB db = new DB(downloads);
		Host.waitFor(() -> Host.loader.getSongs().isEmpty() && db.getIds().size() == 2);
		Host.idle();
		assertEquals(0, queue.getAdapter().getCount());
		assertFalse(db.isExist(103));
		ProgressBar bar = (ProgressBar) downloads.findViewById(R.id.progressBar);
		assertEquals(stubs.ApiServer.TRACK_SIZE, bar.getMax());
		assertTrue(bar.getProgress() > 0);
	}

	@Test
	public void wrongUnlockCodeLeavesPaidScreensLocked() {
		Host.start();
		shadowOf((TelephonyManager) org.robolectric.RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("356938035643809");
		PlayerActivity a = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		shadowOf(a).clickMenuItem(R.id.friend);
		AlertDialog warning = Host.dialog();
		assertEquals(a.getString(R.string.friends_warning), shadowOf(warning).getMessage().toString());
		warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent donate = shadowOf(a).getNextStartedActivity();
		assertEquals(DonateActivity.class.getName(), donate.getComponent().getClassName());

		DonateActivity d = Robolectric.buildActivity(DonateActivity.class, donate).setup().get();
		assertTrue(((TextView) d.findViewById(R.id.text)).getText().toString().contains("356938035643809"));
		((EditText) d.findViewById(R.id.code)).setText("0123456789abcdef0123456789abcdef");
		d.save(null);
		Intent back = shadowOf(d).getNextStartedActivity();
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);

		PlayerActivity again = Robolectric.buildActivity(PlayerActivity.class, back).setup().get();
		assertFalse(Config.PAYED);
		shadowOf(again).clickMenuItem(R.id.settings);
		assertEquals(again.getString(R.string.settings_warning), shadowOf(Host.dialog()).getMessage().toString());
		Host.dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Host.idle();
		assertNull(shadowOf(again).getNextStartedActivity());
	}
}
