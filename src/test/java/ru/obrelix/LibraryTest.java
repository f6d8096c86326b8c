/*
 * Each test starts PlayerActivity over four stored songs by three artists and works through its
 * pager pages: page 0 lists artists, page 1 all songs and page 2 playlists. The helpers switch
 * pages, build rows from the adapter, tick checkboxes and run delete mode; the tests then check
 * what Player, DB and the files hold. Rows from row() are built fresh by the adapter rather than
 * taken from the list's children; only the drag test lays the list out and uses getChildAt.
 */
package ru.obrelix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The pages of PlayerActivity over a library of stored songs, and AddPlaylistActivity. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	ActivityController<PlayerActivity> controller;
	PlayerActivity a;

	@Before
	public void setUp() throws Exception {
		Host.start();
		Host.store(1, "Кино", "Группа крови", 0);
		Host.store(2, "Кино", "Кукушка", 0);
		Host.store(3, "ДДТ", "Осень", 0);
		Host.store(4, "Сплин", "Выхода нет", 0);
		controller = Robolectric.buildActivity(PlayerActivity.class).setup();
		a = controller.get();
		Host.idle();
	}

	ListView page(int position) {
		// false switches the page without scrolling; the idle lets its fragment create its view
		// before the lookup.
		a.mPager.setCurrentItem(position, false);
		Host.idle();
		return (ListView) ((android.support.v4.app.Fragment) a.mAdapter.instantiateItem(a.mPager, position)).getView().findViewById(R.id.list_offline);
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	static String title(View row) {
		return ((TextView) row.findViewById(R.id.title)).getText().toString();
	}

	static void tick(ListView list, int position) {
		((CheckBox) row(list, position).findViewById(R.id.checked)).setChecked(true);
	}

	void delete(ListView list, int... positions) {
		shadowOf(a).clickMenuItem(R.id.delete);
		Host.idle();
		// A visible checkbox on row 0 confirms delete mode is on before anything is ticked.
		assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.checked).getVisibility());
		for (int p : positions)
			tick(list, p);
		a.findViewById(R.id.endDelete).performClick();
		Host.idle();
	}

	@Test
	public void artistsPageOpensPlaysAndQueues() {
		ListView list = page(0);
		// Three distinct artists sorted by name, so ДДТ comes before Кино.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("ДДТ", title(row(list, 0)));
		assertEquals("Кино", title(row(list, 1)));
		list.performItemClick(row(list, 1), 1, 1);
		// Opening Кино inserts its two songs below it: 3 artists + 2 songs = 5 rows, Группа крови
		// at 2 and Кукушка at 3, with Сплин moved to 4.
		assertEquals(5, list.getAdapter().getCount());
		assertEquals("Кукушка", title(row(list, 3)));
		row(list, 3).findViewById(R.id.play_to_list).performClick();
		assertTrue(Host.player.isPlaying());
		// Кукушка is song 2.
		assertEquals(2, Host.player.getCurrentPlaying().id);
		Host.idle();
		assertEquals("Кукушка", ((TextView) a.findViewById(R.id.control_title)).getText().toString());
		row(list, 4).findViewById(R.id.add_to_list).performClick();
		// After play_to_list the queue held two songs, so adding Сплин's one song makes three,
		// with song 4 last.
		assertEquals(3, Host.player.getPlayList().size());
		assertEquals(4, Host.player.getPlayList().get(2).id);
		// an artist below the open block opens its own songs
		list.performItemClick(row(list, 4), 4, 4);
		// Opening Сплин closes Кино: 3 artists + 1 song = 4 rows.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Выхода нет", title(row(list, 3)));
	}

	@Test
	public void artistsPageMergesByDragAndDrop() {
		ListView list = page(0);
		// Laying out the list gives its children real tops for the touch events to aim at.
		list.layout(0, 0, 480, 600);
		for (int round = 0; round < 2; round++) {
			// Child 2 is Сплин and child 1 is Кино: a long click on Сплин starts the drag, and
			// releasing over Кино asks whether to merge.
			View from = list.getChildAt(2);
			touch(list, MotionEvent.ACTION_DOWN, from.getTop() + 5);
			// The long-click listener is called directly after ACTION_DOWN, as the list itself
			// would call it after a held touch.
			list.getOnItemLongClickListener().onItemLongClick(list, from, 2, 2);
			Host.idle();
			touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1).getTop() + 5);
			touch(list, MotionEvent.ACTION_UP, list.getChildAt(1).getTop() + 5);
			assertTrue(Host.dialog().isShowing());
			if (round == 0) {
				// back closes the dialog and ends the drag; the next move is the list's own
				Host.dialog().cancel();
				Host.idle();
				touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1).getTop() + 5);
				assertEquals(3, list.getAdapter().getCount());
			}
		}
		Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertEquals(2, list.getAdapter().getCount());
		// Сплин's one song joined Кино's two.
		assertEquals(3, new DB(a).getSongs("Кино").size());
	}

	static void touch(ListView list, int action, int y) {
		long t = SystemClock.uptimeMillis();
		// x 40 lies inside the rows; only y chooses the row.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 40, y, 0));
	}

	@Test
	public void artistsPageDeletesTickedArtists() {
		ListView list = page(0);
		// Row 1 is Кино; deleting it removes songs 1 and 2 with their files, while ДДТ's file
		// stays.
		delete(list, 1);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(new DB(a).getSongs("Кино").isEmpty());
		assertFalse(new File(Config.PATH, "1.mp3").exists());
		assertTrue(new File(Config.PATH, "3.mp3").exists());
		// with ДДТ open, the row below its song is Сплин's
		list.performItemClick(row(list, 0), 0, 0);
		delete(list, 2);
		assertTrue(new DB(a).getSongs("Сплин").isEmpty());
		// ДДТ's own song at row 1 was not ticked, so it stays.
		assertEquals(1, new DB(a).getSongs("ДДТ").size());
	}

	@Test
	public void offlinePageListsPlaysQueuesAndDeletes() {
		ListView list = page(1);
		assertEquals(4, list.getAdapter().getCount());
		// Rows follow artist and then title (ДДТ 3, Кино 1, Кино 2, Сплин 4), so row 2 is song 2;
		// the click queues all four and plays it.
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(4, Host.player.getPlayList().size());
		assertEquals(2, Host.player.getCurrentPlaying().id);
		Host.player.getPlayList().clear();
		// A long click adds only that song, song 4, to the queue that was just emptied.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 3), 3, 3);
		assertEquals(1, Host.player.getPlayList().size());
		// Ticking rows 0 and 3 deletes songs 3 and 4; with ДДТ and Сплин gone, the artists page
		// shows only Кино.
		delete(list, 0, 3);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, new DB(a).getIds().size());
		assertEquals(1, page(0).getAdapter().getCount());
	}

	@Test
	public void addPlaylistShowsPlaysAndDeletes() {
		ListView playlists = page(2);
		assertEquals(0, playlists.getAdapter().getCount());
		// Two saves under one name with the same ticks: the second finds the existing playlist and
		// its songs, so one playlist with two songs remains.
		for (int round = 0; round < 2; round++) {
			AddPlaylistActivity add = Robolectric.buildActivity(AddPlaylistActivity.class).setup().get();
			ListView songs = (ListView) add.findViewById(R.id.list_offline);
			tick(songs, 0);
			tick(songs, 2);
			((EditText) add.findViewById(R.id.name)).setText("Дорога");
			add.findViewById(R.id.add).performClick();
			Host.idle();
			// The screen closes itself after saving.
			assertTrue(add.isFinishing());
		}
		assertEquals(1, playlists.getAdapter().getCount());
		assertEquals("Дорога", title(row(playlists, 0)));
		int pid = new DB(a).getPlayLists().get(0).pid;
		assertEquals(2, new DB(a).getPlayList(pid).size());
		playlists.performItemClick(row(playlists, 0), 0, 0);
		assertEquals(2, Host.player.getPlayList().size());
		assertTrue(Host.player.isPlaying());
		delete(playlists, 0);
		assertEquals(0, playlists.getAdapter().getCount());
		// Deleting the playlist also removed its entries.
		assertTrue(new DB(a).getPlayList(pid).isEmpty());
	}

	@Test
	public void queueSurvivesPauseAndResume() {
		// Кино's two songs enter the queue; the test expects pause and resume to bring them back
		// after the clear in between.
		Host.player.addSongs(new DB(a).getSongs("Кино"));
		controller.pause();
		Host.player.getPlayList().clear();
		controller.resume();
		Host.idle();
		assertEquals(2, Host.player.getPlayList().size());
		assertEquals(1, Host.player.getPlayList().get(0).id);
	}

	@Test
	public void nowPlayingSavesTheQueueAsPlaylist() {
		// Page 2 is built first, so the playlists list exists to be checked after the save.
		page(2);
		Host.player.play(new DB(a).getSongs(null), 0);
		NowPlayingActivity now = Robolectric.buildActivity(NowPlayingActivity.class).setup().get();
		Host.idle();
		shadowOf(now).clickMenuItem(R.id.save);
		AlertDialog d = Host.dialog();
		((EditText) d.findViewById(R.id.name)).setText("Очередь");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		ArrayList<PlayList> lists = new DB(a).getPlayLists();
		assertEquals("Очередь", lists.get(0).name);
		// All four queued songs go into the new playlist.
		assertEquals(4, new DB(a).getPlayList(lists.get(0).pid).size());
		assertEquals(1, page(2).getAdapter().getCount());
	}
}
