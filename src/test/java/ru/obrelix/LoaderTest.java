package ru.obrelix;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			ex.sendResponseHeaders(from > 0 ? 206 : 200, 0);
			OutputStream out = ex.getResponseBody();
			if (from == 0) {
				out.write(body, 0, 150000);
				out.flush();
				throw new RuntimeException("connection cut");
			}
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
			Host.waitFor(() -> db.isExist(7));
		} finally {
			server.stop(0);
		}
		assertEquals("bytes=0-", ranges.get(0));
		assertNotEquals("bytes=0-", ranges.get(1));
		assertArrayEquals(body, Files.readAllBytes(new File(Config.PATH, "7.mp3").toPath()));
	}
}
