/*
 * Wraps an SQLite file with three tables: songs keyed by their remote id, named playlists, and
 * entries that link a playlist id, a position and a song id. Every public method opens the
 * database, does its work and calls close() before it returns, so no connection is held between
 * calls. Deleting a song or changing its id touches its songs row, its entries rows and its file
 * in Config.PATH together, which keeps the three in step.
 */
package ru.obrelix;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.util.ArrayList;

/**
 * The local library: stored songs (their files are Config.PATH/<id>.mp3), playlists, and the songs
 * of each playlist in order. Playlist -1 is the saved play queue; it has no row in playlists.
 */
public class DB extends SQLiteOpenHelper {

	public DB(Context context) {
		// Version 1 with an empty onUpgrade: a schema change needs both a version bump and upgrade
		// code, or existing installs keep the old tables.
		super(context, "music.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE songs (id INTEGER PRIMARY KEY, artist TEXT, title TEXT, url TEXT, owner INTEGER)");
		db.execSQL("CREATE TABLE playlists (pid INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE)");
		// entries has no key or constraint; addToPlayList itself skips songs a playlist already
		// holds, and the pid -1 rows have no playlists row.
		db.execSQL("CREATE TABLE entries (pid INTEGER, pos INTEGER, id INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void addSong(Song s) {
		ContentValues v = new ContentValues();
		v.put("id", s.id);
		v.put("artist", s.artist);
		v.put("title", s.title);
		v.put("url", s.url);
		v.put("owner", s.owner);
		// CONFLICT_REPLACE makes storing a song again under the same id overwrite its row instead
		// of failing.
		getWritableDatabase().insertWithOnConflict("songs", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		close();
	}

	public boolean isExist(int id) {
		// The id is bound as text; the INTEGER affinity of the id column makes the comparison
		// numeric.
		Cursor c = getReadableDatabase().rawQuery("SELECT id FROM songs WHERE id = ?", new String[]{"" + id});
		boolean exists = c.moveToFirst();
		c.close();
		close();
		return exists;
	}

	/**
	 * Stored ids in ascending order, for the callers' binary search.
	 */
	public ArrayList<Integer> getIds() {
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor c = getReadableDatabase().rawQuery("SELECT id FROM songs ORDER BY id", null);
		while (c.moveToNext())
			ids.add(c.getInt(0));
		c.close();
		close();
		return ids;
	}

	/**
	 * Every stored song for a null artist, else that artist's songs; both ordered by artist, title
	 * and id, so two calls agree.
	 */
	public ArrayList<Song> getSongs(String artist) {
		if (artist == null)
			return songs("SELECT id, artist, title, url, owner FROM songs ORDER BY artist, title, id", null);
		return songs("SELECT id, artist, title, url, owner FROM songs WHERE artist = ? ORDER BY artist, title, id", new String[]{artist});
	}

	public ArrayList<Song> getArtists() {
		ArrayList<Song> artists = new ArrayList<Song>();
		// Each Song here carries only artist; its other fields are never set, so callers can use
		// it only as a holder for the artist name.
		Cursor c = getReadableDatabase().rawQuery("SELECT DISTINCT artist FROM songs ORDER BY artist", null);
		while (c.moveToNext()) {
			Song s = new Song();
			s.artist = c.getString(0);
			artists.add(s);
		}
		c.close();
		close();
		return artists;
	}

	public void mergeArtist(String from, String to) {
		// A plain rename of rows; when the target artist already exists, the two sets of songs
		// simply join.
		getWritableDatabase().execSQL("UPDATE songs SET artist = ? WHERE artist = ?", new Object[]{to, from});
		close();
	}

	/**
	 * Deletes the songs, their playlist entries and their files.
	 */
	public void removeSongs(ArrayList<Song> list) {
		SQLiteDatabase db = getWritableDatabase();
		for (Song s : list) {
			db.execSQL("DELETE FROM songs WHERE id = ?", new Object[]{s.id});
			db.execSQL("DELETE FROM entries WHERE id = ?", new Object[]{s.id});
			// The file is deleted outside the database and its result is not checked, so a missing
			// file does not stop the loop.
			new File(Config.PATH, s.id + ".mp3").delete();
		}
		close();
	}

	/**
	 * Deletes every song of each listed song's artist, as removeSongs does.
	 */
	public void removeArtists(ArrayList<Song> list) {
		ArrayList<Song> songs = new ArrayList<Song>();
		for (Song artist : list)
			songs.addAll(getSongs(artist.artist));
		removeSongs(songs);
	}

	/**
	 * The new playlist's id, or minus the id of the playlist that already has that name.
	 */
	public int createPlaylist(String name) {
		SQLiteDatabase db = getWritableDatabase();
		Cursor c = db.rawQuery("SELECT pid FROM playlists WHERE name = ?", new String[]{name});
		int pid;
		if (c.moveToFirst()) {
			// AUTOINCREMENT pids start at 1, so a positive result means new and a negative one
			// means existing: for example 3 for the first call and -3 for the same name again.
			pid = -c.getInt(0);
		} else {
			ContentValues v = new ContentValues();
			v.put("name", name);
			pid = (int) db.insert("playlists", null, v);
		}
		c.close();
		close();
		return pid;
	}

	/**
	 * Appends the songs the playlist does not hold yet, in order. The queue (-1) is replaced whole.
	 */
	public void addToPlayList(int pid, ArrayList<Song> list) {
		SQLiteDatabase db = getWritableDatabase();
		// One transaction covers clearing the queue, reading the last position and all inserts, so
		// they are committed together.
		db.beginTransaction();
		if (pid == -1)
			db.execSQL("DELETE FROM entries WHERE pid = -1");
		// COALESCE gives 0 for an empty playlist, so the first song gets pos 1; for a playlist
		// holding pos 1 and 2, new songs get 3, 4 and so on.
		Cursor c = db.rawQuery("SELECT COALESCE(MAX(pos), 0) FROM entries WHERE pid = ?", new String[]{"" + pid});
		c.moveToFirst();
		int pos = c.getInt(0);
		c.close();
		for (Song s : list) {
			// Checked per song inside the transaction, so a song listed twice is inserted only
			// once: its first insert is visible to the second check.
			c = db.rawQuery("SELECT id FROM entries WHERE pid = ? AND id = ?", new String[]{"" + pid, "" + s.id});
			boolean held = c.moveToFirst();
			c.close();
			if (!held)
				db.execSQL("INSERT INTO entries (pid, pos, id) VALUES (?, ?, ?)", new Object[]{pid, ++pos, s.id});
		}
		db.setTransactionSuccessful();
		// endTransaction commits because setTransactionSuccessful ran first.
		db.endTransaction();
		close();
	}

	public ArrayList<Song> getPlayList(int pid) {
		// The inner join drops entries whose song row is gone, and ORDER BY pos returns songs in
		// the order they were added.
		return songs("SELECT s.id, s.artist, s.title, s.url, s.owner FROM entries e JOIN songs s ON s.id = e.id WHERE e.pid = ? ORDER BY e.pos", new String[]{"" + pid});
	}

	public ArrayList<PlayList> getPlayLists() {
		ArrayList<PlayList> lists = new ArrayList<PlayList>();
		// Only named playlists are listed; the queue's pid -1 has no row here.
		Cursor c = getReadableDatabase().rawQuery("SELECT pid, name FROM playlists ORDER BY pid", null);
		while (c.moveToNext()) {
			PlayList p = new PlayList();
			p.pid = c.getInt(0);
			p.name = c.getString(1);
			lists.add(p);
		}
		c.close();
		close();
		return lists;
	}

	public void removePlaylist(ArrayList<PlayList> list) {
		SQLiteDatabase db = getWritableDatabase();
		for (PlayList p : list) {
			db.execSQL("DELETE FROM playlists WHERE pid = ?", new Object[]{p.pid});
			// Only the links go with the playlist; the songs themselves stay.
			db.execSQL("DELETE FROM entries WHERE pid = ?", new Object[]{p.pid});
		}
		close();
	}

	/**
	 * Stored songs of another owner, which the upload adds to the account.
	 */
	public ArrayList<Song> getSongsForUpload() {
		return songs("SELECT id, artist, title, url, owner FROM songs WHERE owner != 0 ORDER BY id", null);
	}

	/**
	 * The song takes the account's new id everywhere, its file included, and owner 0.
	 */
	public void updateAid(int aid, int newId) {
		SQLiteDatabase db = getWritableDatabase();
		// Rows change first and the file is renamed afterwards: with aid 20 and newId 500, the row
		// and its entries point at 500 and 20.mp3 becomes 500.mp3.
		db.execSQL("UPDATE songs SET id = ?, owner = 0 WHERE id = ?", new Object[]{newId, aid});
		db.execSQL("UPDATE entries SET id = ? WHERE id = ?", new Object[]{newId, aid});
		close();
		new File(Config.PATH, aid + ".mp3").renameTo(new File(Config.PATH, newId + ".mp3"));
	}

	/**
	 * Shared by every song query: the select list must be id, artist, title, url, owner in this
	 * order, since columns are read by index 0 to 4.
	 */
	private ArrayList<Song> songs(String sql, String[] args) {
		ArrayList<Song> songs = new ArrayList<Song>();
		Cursor c = getReadableDatabase().rawQuery(sql, args);
		while (c.moveToNext()) {
			Song s = new Song();
			s.id = c.getInt(0);
			s.artist = c.getString(1);
			s.title = c.getString(2);
			s.url = c.getString(3);
			s.owner = c.getInt(4);
			songs.add(s);
		}
		c.close();
		close();
		return songs;
	}
}
