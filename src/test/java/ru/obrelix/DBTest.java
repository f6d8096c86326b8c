/*
 * Runs DB against Robolectric's SQLite with three stored songs: a (id 10) and c (id 30) by one
 * artist, both with owner 0, and b (id 20) by another artist with owner 7. Each test drives public
 * DB methods and checks the rows, playlist order and files they leave.
 */
package ru.obrelix;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library's rules that the pages, Loader and SyncActivity rest on. */
@RunWith(RobolectricTestRunner.class)
public class DBTest {
	DB db;
	Song a, b, c;

	@Before
	public void setUp() throws Exception {
		Host.start();
		db = new DB(RuntimeEnvironment.getApplication());
		// c is stored before a, so results that follow title or id cannot be mistaken for
		// insertion order.
		c = Host.store(30, "Кино", "Кукушка", 0);
		a = Host.store(10, "Кино", "Группа крови", 0);
		b = Host.store(20, "ДДТ", "Осень", 7);
	}

	static ArrayList<Song> list(Song... songs) {
		return new ArrayList<Song>(Arrays.asList(songs));
	}

	static int[] ids(ArrayList<Song> songs) {
		return songs.stream().mapToInt(s -> s.id).toArray();
	}

	@Test
	public void existingPlaylistNameGivesMinusItsId() {
		int pid = db.createPlaylist("Дорога");
		assertTrue(pid > 0);
		// The same name again gives minus the first pid, and adds no second row, as the size check
		// below confirms.
		assertEquals(-pid, db.createPlaylist("Дорога"));
		db.addToPlayList(pid, list(c, a));
		db.addToPlayList(pid, list(a, b));
		// a is already held, so the second call adds only b after positions 1 and 2: the order is
		// 30, 10, 20.
		assertArrayEquals(new int[]{30, 10, 20}, ids(db.getPlayList(pid)));
		assertEquals(1, db.getPlayLists().size());
	}

	@Test
	public void queueIsReplacedWholeAndNotListed() {
		db.addToPlayList(-1, list(a, b));
		db.addToPlayList(-1, list(c));
		// The second call clears -1 first, so only c remains.
		assertArrayEquals(new int[]{30}, ids(db.getPlayList(-1)));
		assertTrue(db.getPlayLists().isEmpty());
	}

	@Test
	public void mergeMovesSongsToTheOtherArtist() {
		db.mergeArtist("ДДТ", "Кино");
		assertEquals(1, db.getArtists().size());
		// After the merge all three songs sort by title: Группа крови 10, Кукушка 30, Осень 20.
		assertArrayEquals(new int[]{10, 30, 20}, ids(db.getSongs("Кино")));
	}

	@Test
	public void deleteTakesEntriesAndFiles() {
		int pid = db.createPlaylist("Дорога");
		db.addToPlayList(pid, list(a, b, c));
		// Passing a removes every song of its artist, c included, so only b's entry, row and file
		// remain.
		db.removeArtists(list(a));
		assertArrayEquals(new int[]{20}, ids(db.getPlayList(pid)));
		assertFalse(new File(Config.PATH, "10.mp3").exists());
		assertFalse(new File(Config.PATH, "30.mp3").exists());
		assertEquals(Arrays.asList(20), db.getIds());
	}

	@Test
	public void uploadedSongTakesTheNewIdEverywhere() {
		int pid = db.createPlaylist("Дорога");
		db.addToPlayList(pid, list(b));
		assertArrayEquals(new int[]{20}, ids(db.getSongsForUpload()));
		// b is the only owner-7 song; afterwards it has owner 0, so the upload list is empty and
		// the playlist entry points to 500.
		db.updateAid(20, 500);
		assertArrayEquals(new int[]{500}, ids(db.getPlayList(pid)));
		assertTrue(db.getSongsForUpload().isEmpty());
		assertTrue(new File(Config.PATH, "500.mp3").exists());
		assertEquals(Arrays.asList(10, 30, 500), db.getIds());
	}
}
