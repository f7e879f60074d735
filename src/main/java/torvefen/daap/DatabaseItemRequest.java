/*
 * Downloads the item list of one database, passing attr as the meta query value, and parses the
 * reply into one map per song keyed by four-letter tag. The constructor fetches through the
 * superclass, stores db, then calls process. process walks tag headers with the shared offset and
 * fills a map until offset reaches the end of the enclosing mlit. Values are kept as Integer,
 * Short, Byte or String, depending on the width each tag is read with.
 */
package torvefen.daap;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseItemRequest extends Request {

	DaapDatabase db;
	/**
	 * Built by process; holds only maps whose mlit end was reached.
	 */
	protected ArrayList<HashMap<String, Object>> songs;

	public DatabaseItemRequest(DaapDatabase db, String attr)
			throws MalformedURLException, IOException {
		super(db.getServerAddress(), db.getServerPort(),
				"databases/" + db.getDatabaseId() + "/items?type=music&meta="
						+ attr);
		this.db = db;
		// process runs after db is set because it reads db.getSongCount().
		process();
	}

	@Override
	protected void process() {
		String tag = readString(4);
		int containerSize = this.readInt();
		int insideSize = 0;
		// end offset of the current mlit item
		int itemEnd = 0;

		// Capacity is capped at data.length / 8 because every tag needs an 8-byte header: a count
		// of 5000 with 2000 bytes gives 250, and a negative count gives 0.
		songs = new ArrayList<HashMap<String, Object>>(Math.max(0,
				Math.min(db.getSongCount(), data.length / 8)));
		HashMap<String, Object> song = new HashMap<String, Object>();
		// containerSize excludes the 8-byte outer header, so a size of 100 ends parsing at offset
		// 108.
		while (offset < 8 + containerSize && offset < data.length) {
			tag = readString(4);
			insideSize = this.readInt();
			switch (tag) {
			// Only the header is read, so the item's child tags are parsed by the following
			// iterations.
			case "mlit":
				// offset is already past the 8-byte header here, so itemEnd is the first byte
				// after this item.
				itemEnd = offset + insideSize;
				break;
			case "mlcl":
				break;
			case "miid":
				song.put("miid", this.readInt());
				break;
			case "mikd":
				song.put("mikd", this.readByte());
				break;
			case "minm":
				song.put("minm", this.readString(insideSize));
				break;
			case "asal":
				song.put("asal", this.readString(insideSize));
				break;
			case "asar":
				song.put("asar", this.readString(insideSize));
				break;
			case "asbr":
				song.put("asbr", this.readShort());
				break;
			case "asbt":
				song.put("asbt", this.readShort());
				break;
			case "ascm":
				song.put("ascm", this.readString(insideSize));
				break;
			case "asco":
				song.put("asco", this.readByte());
				break;
			case "asda":
				this.skipBytes(insideSize);
				break;
			case "asdb":
				song.put("asdb", this.readByte());
				break;
			case "asdc":
				song.put("asdc", this.readShort());
				break;
			case "asdk":
				song.put("asdk", this.readByte());
				break;
			case "asdm":
				this.skipBytes(insideSize);
				break;
			case "asdn":
				song.put("asdn", this.readShort());
				break;
			case "asdt":
				song.put("asdt", this.readString(insideSize));
				break;
			case "aseq":
				song.put("aseq", this.readString(insideSize));
				break;
			case "asfm":
				song.put("asfm", this.readString(insideSize));
				break;
			case "asgn":
				song.put("asgn", this.readString(insideSize));
				break;
			case "asrv":
				song.put("asrv", this.readByte());
				break;
			case "assp":
				song.put("assp", this.readInt());
				break;
			case "assr":
				song.put("assr", this.readInt());
				break;
			case "asst":
				song.put("asst", this.readInt());
				break;
			case "assz":
				song.put("assz", this.readInt());
				break;
			case "astc":
				song.put("astc", this.readShort());
				break;
			case "astm":
				song.put("astm", this.readInt());
				break;
			case "astn":
				song.put("astn", this.readShort());
				break;
			case "asul":
				song.put("asul", this.readString(insideSize));
				break;
			case "asur":
				song.put("asur", this.readByte());
				break;
			case "asyr":
				song.put("asyr", this.readShort());
				break;
			default:
				this.skipBytes(insideSize);
				break;
			}
			// A song is stored only when parsing reaches or passes the end of the current mlit.
			// Tags outside an mlit (itemEnd 0) are not songs.
			if (itemEnd == 0 || offset < itemEnd) {
				continue;
			}
			// An mlit cut short by the end of data never reaches this point and is dropped.
			songs.add(song);
			song = new HashMap<String, Object>();
			itemEnd = 0;
		}
	}

	public ArrayList<HashMap<String, Object>> getSongs() {
		return songs;
	}
}
