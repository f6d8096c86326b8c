package ru.obrelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ru.obrelix.Friends.Friends;
import ru.obrelix.Friends.FriendsAudio;
import stubs.ApiServer;

/** Sign-in, search, downloads, my and friends' music and sync, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
	DB db;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.startServer();
		db = new DB(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Host.waitFor(() -> Host.loader.getSongs().isEmpty());
		Host.stop();
	}

	static String token() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("vkmusic", 0).getString("auth_key", null);
	}

	/** Signs in as a user does when a screen asks for the token. */
	static void signedIn() {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AuthDialog.getToken(a, t -> {});
		Host.signIn("ivan", "secret");
		Host.waitFor(() -> token() != null);
	}

	static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.list);
	}

	static ListAdapter rows(ListView list) {
		return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
	}

	/** The offsets of the searches the stand-in received, once the screen has stayed laid out a second more. */
	static List<String> searchOffsetsWhenSettled(Activity a) {
		long end = System.currentTimeMillis() + 1000;
		Host.waitFor(() -> Host.layout(a) && System.currentTimeMillis() > end);
		return Host.server.calls.stream().filter(c -> c.startsWith("audio.search")).map(c -> c.replaceAll(".*offset=", "")).collect(Collectors.toList());
	}

	static void tap(ListView list, int position) {
		list.performItemClick(null, position, position);
		Host.idle();
	}

	/** Opens search from the main screen's menu and types the query, laying the screen out until the loading row goes. */
	static SearchActivity search(PlayerActivity player, String query, int least) {
		shadowOf(player).clickMenuItem(R.id.search);
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class, shadowOf(player).getNextStartedActivity()).setup().visible().get();
		((EditText) s.findViewById(R.id.search)).setText(query);
		Host.waitFor(() -> Host.layout(s) && rows(list(s)).getCount() >= least && list(s).getFooterViewsCount() == 0);
		return s;
	}

	@Test
	public void signInRefusedThenAccepted() {
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		assertTrue(Host.dialog().isShowing());
		Host.signIn("ivan", "wrong");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(s.getString(R.string.auth_refused), ShadowToast.getTextOfLatestToast());
		assertNull(token());
		assertTrue(Host.dialog().isShowing());
		Host.signIn("ivan", "secret");
		Host.waitFor(() -> s.mToken != null);
		assertEquals(s.mToken, token());
	}

	@Test
	public void searchPagesAndDownloads() {
		signedIn();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		SearchActivity s = search(player, "LOVE", 10);
		ListView list = list(s);
		list.setSelection(9);
		Host.waitFor(() -> Host.layout(s) && rows(list).getCount() == 11 && list.getFooterViewsCount() == 0);
		assertEquals(Arrays.asList("0", "10", "11"), searchOffsetsWhenSettled(s));
		assertEquals(0, list.getFooterViewsCount());
		Set<String> titles = new HashSet<>();
		for (int i = 0; i < rows(list).getCount(); i++)
			titles.add(((Song) rows(list).getItem(i)).title);
		assertEquals(11, titles.size());
		assertTrue(titles.contains("Can You Feel the Love Tonight"));
		tap(list, 1);
		Host.waitFor(() -> db.isExist(402) && Host.loader.getSongs().isEmpty());
		Song got = db.getSongs(null).get(0);
		assertEquals("Lovesong", got.title);
		assertEquals(402, got.id);
		assertArrayEquals(ApiServer.trackBytes(402), read(new File(Config.PATH, "402.mp3")));
		Host.idle();
		for (int page = 0; page < 2; page++) {
			View root = ((android.support.v4.app.Fragment) player.mAdapter.instantiateItem(player.mPager, page)).getView();
			assertEquals(1, ((ListView) root.findViewById(R.id.list_offline)).getAdapter().getCount());
		}
		int[] queued = {0};
		Loader.OnListChangeListener listener = l -> queued[0]++;
		Host.loader.setCallback(listener);
		tap(list, 1);
		assertEquals(0, queued[0]);
	}

	static byte[] read(File f) {
		try {
			return java.nio.file.Files.readAllBytes(f.toPath());
		} catch (java.io.IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void unknownTokenBringsSignInBack() {
		RuntimeEnvironment.getApplication().getSharedPreferences("vkmusic", 0).edit().putString("auth_key", "stale").commit();
		SearchActivity s = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) s.findViewById(R.id.search)).setText("кино");
		// the loading row is no song to tap
		tap(list(s), 0);
		Host.waitFor(() -> Host.dialog() != null && Host.dialog().isShowing());
		Host.signIn("ivan", "secret");
		Host.waitFor(() -> rows(list(s)).getCount() == 4);
		assertNotEquals("stale", token());
	}

	@Test
	public void myMusicAndFriendsMusicQueueDownloads() {
		signedIn();
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		shadowOf(player).clickMenuItem(R.id.my_music);
		Intent mine = shadowOf(player).getNextStartedActivity();
		FriendsAudio audio = Robolectric.buildActivity(FriendsAudio.class, mine).setup().get();
		Host.waitFor(() -> rows(list(audio)).getCount() == 4 && list(audio).getFooterViewsCount() == 0);
		tap(list(audio), 1);
		Host.waitFor(() -> db.isExist(102));
		audio.all(null);
		Host.waitFor(() -> db.getIds().size() == 4);
		assertEquals(Arrays.asList(101, 102, 103, 104), db.getIds());

		Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
		Host.waitFor(() -> list(friends).getAdapter().getCount() == 2);
		assertEquals("Борис Андреев", ((TextView) list(friends).getAdapter().getView(0, null, list(friends))).getText().toString());
		list(friends).performItemClick(null, 1, 1);
		Intent olga = shadowOf(friends).getNextStartedActivity();
		assertEquals("2", olga.getStringExtra("uid"));
		FriendsAudio hers = Robolectric.buildActivity(FriendsAudio.class, olga).setup().get();
		Host.waitFor(() -> rows(list(hers)).getCount() == 3 && list(hers).getFooterViewsCount() == 0);
		assertEquals("Ольга Смирнова", hers.getTitle().toString());
		tap(list(hers), 2);
		Host.waitFor(() -> db.isExist(203));
		assertEquals(2, db.getSongs("Сплин").get(1).owner);
	}

	static String get(String method) throws Exception {
		try (InputStream in = new URL(Config.API + method + "?access_token=" + token()).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	@Test
	public void syncDownloadsAlbumsAndUploads() throws Exception {
		Host.store(301, "Кино", "Пачка сигарет", 3);
		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
		shadowOf(player).clickMenuItem(R.id.sync);
		Host.signIn("ivan", "secret");
		Host.waitFor(() -> shadowOf(player).peekNextStartedActivity() != null);
		Intent start = shadowOf(player).getNextStartedActivity();
		assertEquals(token(), start.getStringExtra("auth_key"));
		shadowOf(player).clickMenuItem(R.id.sync);
		assertEquals(SyncActivity.class.getName(), shadowOf(player).getNextStartedActivity().getComponent().getClassName());
		SyncActivity sync = Robolectric.buildActivity(SyncActivity.class, start).setup().get();
		sync.download(null);
		Host.waitFor(() -> db.getPlayLists().size() == 2 && Host.loader.getSongs().isEmpty() && db.isExist(104));
		assertEquals("Дорога", db.getPlayLists().get(0).name);
		assertEquals(2, db.getPlayList(db.getPlayLists().get(0).pid).size());
		assertEquals("Выхода нет", db.getPlayList(db.getPlayLists().get(1).pid).get(0).title);

		sync.upload(null);
		Host.waitFor(() -> db.getSongsForUpload().isEmpty());
		assertFalse(db.isExist(301));
		assertTrue(get("audio.get").contains("Пачка сигарет"));
		int newId = db.getIds().get(db.getIds().size() - 1);
		assertTrue(new File(Config.PATH, newId + ".mp3").exists());
	}

	@Test
	public void networkFailureAndErrorRepliesSaySo() throws Exception {
		signedIn();
		Host.stop();
		search(Robolectric.buildActivity(PlayerActivity.class).setup().get(), "кино", 0);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error), ShadowToast.getTextOfLatestToast());

		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		AuthDialog.getToken(a, true, t -> {});
		ShadowToast.reset();
		Host.signIn("ivan", "secret");
		Host.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(a.getString(R.string.network_error), ShadowToast.getTextOfLatestToast());
		assertTrue(Host.dialog().isShowing());

		Host.startServer();
		RuntimeEnvironment.getApplication().getSharedPreferences("vkmusic", 0).edit().putString("auth_key", "stale").commit();
		Friends friends = Robolectric.buildActivity(Friends.class).setup().get();
		Host.waitFor(() -> Host.dialog().findViewById(R.id.login) != null && Host.dialog().isShowing());
		Host.signIn("olga", "qwerty");
		Host.waitFor(() -> list(friends).getAdapter().getCount() == 1);
	}
}
