/*
 * A stand-in for a DAAP music-sharing server, written for this project. It answers only what the
 * library asks: /server-info, /databases and /databases/1/items, each reply computed from the
 * songs file, which is read once at start. Any other path is 404.
 *
 * Run from the project root: java stubs/DaapServer.java 3689 stubs/songs.tsv
 */
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class DaapServer {

	static final String SERVER_NAME = "DAAP stand-in";
	static final String LIBRARY_NAME = "Stand-in library";

	/** DAAP field name to its tag and width in bytes; width 0 is a UTF-8 string. */
	static final Map<String, Object[]> FIELDS = Map.of(
			"dmap.itemname", new Object[] { "minm", 0 },
			"daap.songartist", new Object[] { "asar", 0 },
			"daap.songalbum", new Object[] { "asal", 0 },
			"daap.songgenre", new Object[] { "asgn", 0 },
			"daap.songyear", new Object[] { "asyr", 2 },
			"daap.songtracknumber", new Object[] { "astn", 2 },
			"daap.songtime", new Object[] { "astm", 4 });

	public static void main(String[] args) throws IOException {
		int port = Integer.parseInt(args[0]);
		List<String> lines = Files.readAllLines(Path.of(args[1]), UTF_8);
		List<String> columns = Arrays.asList(lines.get(0).split("\t", -1));
		List<String[]> songs = new ArrayList<>();
		for (String line : lines.subList(1, lines.size()))
			if (!line.isEmpty())
				songs.add(line.split("\t", -1));

		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = null;
			if (path.equals("/server-info"))
				body = tag("msrv", tag("mstt", number(200, 4)), tag("mpro", new byte[] { 0, 2, 0, 6 }),
						tag("apro", new byte[] { 0, 3, 0, 12 }), tag("minm", SERVER_NAME.getBytes(UTF_8)),
						tag("msdc", number(1, 4)));
			else if (path.equals("/databases"))
				body = tag("avdb", listHeader(1), tag("mlcl", tag("mlit", tag("miid", number(1, 4)),
						tag("minm", LIBRARY_NAME.getBytes(UTF_8)), tag("mimc", number(songs.size(), 4)))));
			else if (path.equals("/databases/1/items"))
				body = tag("adbs", listHeader(songs.size()),
						tag("mlcl", items(songs, columns, meta(exchange.getRequestURI().getQuery()))));
			if (body == null) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.getResponseHeaders().set("Content-Type", "application/x-dmap-tagged");
				exchange.sendResponseHeaders(200, body.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			}
			exchange.close();
		});
		server.start();
		System.out.println("DAAP stand-in serving " + songs.size() + " songs on "
				+ server.getAddress());
	}

	/** The field names of the meta parameter, or none. */
	static List<String> meta(String query) {
		for (String parameter : query == null ? new String[0] : query.split("&"))
			if (parameter.startsWith("meta="))
				return Arrays.asList(parameter.substring(5).split(","));
		return List.of();
	}

	/** One mlit a song: kind, number, then each asked field that the songs file has. */
	static byte[][] items(List<String[]> songs, List<String> columns, List<String> meta) {
		byte[][] items = new byte[songs.size()][];
		for (int i = 0; i < songs.size(); i++) {
			List<byte[]> fields = new ArrayList<>(List.of(tag("mikd", new byte[] { 2 }),
					tag("miid", number(i + 1, 4))));
			for (String name : meta) {
				int column = columns.indexOf(name);
				Object[] field = FIELDS.get(name);
				if (column < 0 || field == null)
					continue;
				String cell = songs.get(i)[column];
				int width = (Integer) field[1];
				fields.add(tag((String) field[0], width == 0 ? cell.getBytes(UTF_8)
						: number(Long.parseLong(cell), width)));
			}
			items[i] = tag("mlit", fields.toArray(new byte[0][]));
		}
		return items;
	}

	static byte[] listHeader(int count) {
		return concat(tag("mstt", number(200, 4)), tag("muty", new byte[1]),
				tag("mtco", number(count, 4)), tag("mrco", number(count, 4)));
	}

	/** A DAAP tag: four letters, the body's size in four bytes, then the body. */
	static byte[] tag(String name, byte[]... body) {
		byte[] content = concat(body);
		return concat(name.getBytes(UTF_8), number(content.length, 4), content);
	}

	/** A big-endian number of the given width in bytes. */
	static byte[] number(long value, int width) {
		byte[] bytes = new byte[width];
		for (int i = width - 1; i >= 0; i--, value >>= 8)
			bytes[i] = (byte) value;
		return bytes;
	}

	static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.writeBytes(part);
		return out.toByteArray();
	}
}
