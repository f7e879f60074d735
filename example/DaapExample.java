/*
 * Runs the library's three jobs against a DAAP server. After `mvn -B verify`, from the project root:
 * java -cp target/classes example/DaapExample.java localhost 3689 dmap.itemname,daap.songartist
 */
import java.util.HashMap;
import torvefen.daap.DaapDatabase;
import torvefen.daap.DatabaseItemRequest;
import torvefen.daap.DatabaseRequest;
import torvefen.daap.ServerInfoRequest;

public class DaapExample {

	public static void main(String[] args) throws Exception {
		String host = args[0];
		int port = Integer.parseInt(args[1]);
		String meta = args[2];

		// Prints every tag of the server-info reply.
		new ServerInfoRequest(host, port);

		DaapDatabase db = new DatabaseRequest(host, port).getDatabase();
		System.out.println("Database: " + db.getDatabaseId());
		System.out.println("Name: " + db.getDatabaseName());
		System.out.println("Songs: " + db.getSongCount());

		for (HashMap<String, Object> song : new DatabaseItemRequest(db, meta).getSongs())
			System.out.println(song);
	}
}
