/*
 * Tests the three DAAP requests against an HttpServer on a free loopback port, which is started
 * fresh before each test and stopped after it. Each test fills replies with byte bodies built by
 * tag, int4, database and databases, keyed by URL path. It then runs ServerInfoRequest,
 * DatabaseRequest or DatabaseItemRequest and checks the printed text, the database fields or the
 * song maps. The handler logs every request URI in asked, in arrival order, and chunked switches
 * it to sending bodies without Content-Length.
 */
package torvefen.daap;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test serves DAAP bytes it builds from an HTTP server on the loopback and runs a request
 * against it.
 */
class RequestTest {

	private HttpServer server;
	/**
	 * Reply bodies keyed by URL path only; a path with no entry is answered with 404.
	 */
	private final Map<String, byte[]> replies = new HashMap<>();
	/**
	 * Every request URI, query included, in the order the server received them.
	 */
	private final List<String> asked = new ArrayList<>();
	/**
	 * When true, every reply body is sent chunked instead of with its length.
	 */
	private boolean chunked = false;

	@BeforeEach
	void startServer() throws IOException {
		// Port 0 lets the system pick a free port, which port() reads back; backlog 0 takes the
		// system default.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			asked.add(exchange.getRequestURI().toString());
			// Looked up by path alone, so the query never chooses the reply.
			byte[] body = replies.get(exchange.getRequestURI().getPath());
			if (body == null) {
				// Length -1 sends no body at all; notFoundThrows expects the request to throw
				// IOException on this reply.
				exchange.sendResponseHeaders(404, -1);
			} else {
				// A length of 0 makes the server send the body chunked, without Content-Length.
				exchange.sendResponseHeaders(200, chunked ? 0 : body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
	}

	@AfterEach
	void stopServer() {
		server.stop(0);
	}

	@Test
	void serverInfoPrintsEveryTopLevelTag() throws Exception {
		replies.put("/server-info", tag("msrv", tag("mstt", int4(200)), tag("minm", "Home".getBytes(UTF_8)),
				tag("apro", new byte[] { 0, 3, 0, 12 }), tag("minm")));
		// The four apro bytes 0,3,0,12 are expected to print as 3.0.12, and the empty minm as size
		// 0 with empty data.
		assertEquals("""
				Tag: mstt\nSize: 4\nValue: 200\nData: \n
				Tag: minm\nSize: 4\nValue: 0\nData: Home\n
				Tag: apro\nSize: 4\nValue: 0\nData: 3.0.12\n
				Tag: minm\nSize: 0\nValue: 0\nData: \n
				""", printed(() -> new ServerInfoRequest("localhost", port())));
	}

	@Test
	void databaseRequestGivesTheDatabase() throws Exception {
		replies.put("/databases", databases(database(7, "Music", 2)));
		DaapDatabase db = new DatabaseRequest("localhost", port()).getDatabase();
		assertDatabase(7, "Music", 2, db);
		assertEquals("localhost", db.getServerAddress());
		assertEquals(port(), db.getServerPort());
	}

	@Test
	void itemRequestGivesOneMapPerSong() throws Exception {
		replies.put("/databases", databases(database(7, "Music", 2)));
		replies.put("/databases/7/items", tag("adbs", tag("mstt", int4(200)), tag("muty", new byte[1]),
				tag("mtco", int4(2)), tag("mrco", int4(2)), tag("mlcl",
						tag("mlit", tag("mikd", new byte[] { 2 }), tag("miid", int4(1)),
								tag("minm", "One".getBytes(UTF_8)), tag("asyr", new byte[] { 7, (byte) 0xCF })),
						tag("mlit", tag("mikd", new byte[] { 2 }), tag("miid", int4(2)),
								tag("minm", "Two".getBytes(UTF_8)), tag("asgn")))));
		DaapDatabase db = new DatabaseRequest("localhost", port()).getDatabase();
		List<HashMap<String, Object>> songs = new DatabaseItemRequest(db, "dmap.itemname,daap.songgenre")
				.getSongs();
		// Index 1 is the second request, because the first one was /databases from
		// DatabaseRequest.
		assertEquals("/databases/7/items?type=music&meta=dmap.itemname,daap.songgenre", asked.get(1));
		// The asyr bytes 7 and 0xCF read big-endian as 7*256+207 = 1999 and are expected as a
		// short; the empty asgn is expected as an empty string.
		assertEquals(List.of(Map.of("mikd", (byte) 2, "miid", 1, "minm", "One", "asyr", (short) 1999),
				Map.of("mikd", (byte) 2, "miid", 2, "minm", "Two", "asgn", "")), songs);
	}

	@Test
	void otherRootTagGivesNothing() throws Exception {
		// The roots mupd and adbs are not the expected ones for these paths, so nothing prints and
		// the database keeps id 0, an empty name and 0 songs.
		replies.put("/server-info", tag("mupd", tag("mstt", int4(200))));
		replies.put("/databases", tag("adbs", tag("mlcl", database(7, "Music", 2))));
		assertEquals("", printed(() -> new ServerInfoRequest("localhost", port())));
		assertDatabase(0, "", 0, new DatabaseRequest("localhost", port()).getDatabase());
	}

	@Test
	void fixedWidthTagOfOtherSizeIsSkippedWhole() throws Exception {
		// An mstt given two bytes instead of four is expected to print size 2 and value 0, and
		// parsing still goes on to the minm that follows.
		replies.put("/server-info", tag("msrv", tag("mstt", new byte[] { 0, (byte) 200 }),
				tag("minm", "Home".getBytes(UTF_8))));
		// A two-byte miid leaves the id at 0, while the minm and mimc after it are still read.
		replies.put("/databases", databases(tag("mlit", tag("miid", new byte[] { 0, 7 }),
				tag("minm", "Music".getBytes(UTF_8)), tag("mimc", int4(2)))));
		String out = printed(() -> new ServerInfoRequest("localhost", port()));
		assertTrue(out.startsWith("Tag: mstt\nSize: 2\nValue: 0\n"), out);
		assertTrue(out.contains("Tag: minm\nSize: 4\nValue: 0\nData: Home\n"), out);
		assertDatabase(0, "Music", 2, new DatabaseRequest("localhost", port()).getDatabase());
	}

	@Test
	void lastOfSeveralDatabasesWins() throws Exception {
		replies.put("/databases", databases(database(1, "First", 5), database(2, "Second", 3)));
		assertDatabase(2, "Second", 3, new DatabaseRequest("localhost", port()).getDatabase());
	}

	@Test
	void replyWithoutContentLengthIsReadWhole() throws Exception {
		chunked = true;
		// A 20000-byte name makes a long chunked body, and that body must be read in full for the
		// name to match.
		String longName = "n".repeat(20000);
		replies.put("/databases", databases(database(7, longName, 2)));
		assertDatabase(7, longName, 2, new DatabaseRequest("localhost", port()).getDatabase());
	}

	@Test
	void notFoundThrows() {
		assertThrows(IOException.class, () -> new ServerInfoRequest("localhost", port()));
	}

	private int port() {
		return server.getAddress().getPort();
	}

	private static void assertDatabase(int id, String name, int count, DaapDatabase db) {
		assertEquals(id, db.getDatabaseId());
		assertEquals(name, db.getDatabaseName());
		assertEquals(count, db.getSongCount());
	}

	private static String printed(Callable<?> call) throws Exception {
		PrintStream stdout = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush is on so every println reaches the buffer before the buffer is read.
		System.setOut(new PrintStream(buffer, true, UTF_8));
		try {
			call.call();
		} finally {
			// Restored in finally so that a request which throws does not leave output redirected
			// for later tests.
			System.setOut(stdout);
		}
		return buffer.toString(UTF_8);
	}

	private static byte[] databases(byte[]... items) {
		return tag("avdb", tag("mstt", int4(200)), tag("muty", new byte[1]), tag("mtco", int4(items.length)),
				tag("mrco", int4(items.length)), tag("mlcl", items));
	}

	private static byte[] database(int id, String name, int count) {
		return tag("mlit", tag("miid", int4(id)), tag("minm", name.getBytes(UTF_8)), tag("mimc", int4(count)));
	}

	/** A DAAP tag: its four letters, the body's size in four bytes, then the parts as its body. */
	private static byte[] tag(String name, byte[]... parts) {
		// The body is built first because its size is written before it.
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts)
			body.writeBytes(part);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(name.getBytes(UTF_8));
		out.writeBytes(int4(body.size()));
		out.writeBytes(body.toByteArray());
		return out.toByteArray();
	}

	private static byte[] int4(int value) {
		// Big-endian order: 200 becomes 0,0,0,(byte)200, and 2 becomes 0,0,0,2.
		return new byte[] { (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}
}
