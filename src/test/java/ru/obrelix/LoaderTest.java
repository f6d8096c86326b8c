/*
 * Runs Loader against local HTTP servers that misbehave on purpose, running the main looper until
 * Loader's results appear in DB or its queue. One server cuts the first response and serves the
 * rest to a Range request; the other holds a response back until the test has removed its song.
 * The files are compared byte for byte with ApiServer.trackBytes.
 */
package ru.obrelix;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/** Loader's retry: a download cut off halfway is resumed with Range and completed in the file. */
@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
	@Test
	public void cutDownloadIsResumedWithRange() throws Exception {
		Host.start();
		byte[] body = ApiServer.trackBytes(7);
		List<String> ranges = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(range);
			// Range values look like "bytes=N-": the substring from 6 to one before the end gives
			// N, e.g. 150000 from "bytes=150000-".
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			// Length 0 makes the response chunked, so the client cannot tell the body is short
			// until the stream breaks.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, 0);
			OutputStream out = ex.getResponseBody();
			if (from == 0) {
				out.write(body, 0, 150000);
				out.flush();
				// Throwing from the handler aborts the exchange, so the client sees the connection
				// drop after 150000 bytes.
				throw new RuntimeException("connection cut");
			}
			// The resumed request gets everything from its offset to the end, with status 206.
			out.write(body, from, body.length - from);
			out.close();
		});
		server.start();
		try {
			Song s = new Song();
			s.id = 7;
			s.artist = "Кино";
			s.title = "Кукушка";
			s.url = "http://127.0.0.1:" + server.getAddress().getPort() + "/7.mp3";
			Host.loader.addToTask(s);
			DB db = new DB(RuntimeEnvironment.getApplication());
			// The test treats the DB row as the end of the download and compares the file only
			// afterwards.
			Host.waitFor(() -> db.isExist(7));
		} finally {
			server.stop(0);
		}
		assertEquals("bytes=0-", ranges.get(0));
		// The retry must ask for a later offset rather than start again from 0.
		assertNotEquals("bytes=0-", ranges.get(1));
		assertArrayEquals(body, Files.readAllBytes(new File(Config.PATH, "7.mp3").toPath()));
	}

	/** A song that has no URL leaves the queue, and the head song removed while it downloads is not recorded. */
	@Test
	public void unreachableAndRemovedSongsLeaveTheQueue() throws Exception {
		Host.start();
		CountDownLatch removed = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			byte[] body = ApiServer.trackBytes(Integer.parseInt(ex.getRequestURI().getPath().replaceAll("\\D", "")));
			// Here the full length is declared, so the held response is slow but not cut.
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body, 0, 150000);
				out.flush();
				// the rest comes once the test has removed the song, as on a slow network
				removed.await();
				out.write(body, 150000, body.length - 150000);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
			Song first = song(7, base + 7);
			int[] read = {0};
			// The callback reports the position of the song being read; waiting for pos > 0 makes
			// the removal below happen while song 7 is mid-download.
			Loader.OnProgressChange progress = (pos, count) -> read[0] = pos;
			Host.loader.setProgressCallback(progress);
			// "нет адреса" has no scheme, so it cannot be opened as a URL.
			Host.loader.addToTask(song(6, "нет адреса"));
			Host.loader.addToTask(first);
			Host.loader.addToTask(song(8, base + 8));
			Host.waitFor(() -> read[0] > 0);
			Host.loader.removeSong(new ArrayList<>(List.of(first)));
			// Releasing the latch lets song 7's response finish only after its removal, so the
			// download that completes must still be discarded.
			removed.countDown();
			Host.waitFor(() -> Host.loader.getSongs().isEmpty());
		} finally {
			server.stop(0);
		}
		// Song 6 failed and song 7 was removed, so 8 is the only id recorded.
		assertEquals(List.of(8), new DB(RuntimeEnvironment.getApplication()).getIds());
		assertArrayEquals(ApiServer.trackBytes(8), Files.readAllBytes(new File(Config.PATH, "8.mp3").toPath()));
	}

	static Song song(int id, String url) {
		Song s = new Song();
		s.id = id;
		s.artist = "Кино";
		s.title = "Песня " + id;
		s.url = url;
		return s;
	}
}
