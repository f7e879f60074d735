/*
 * Fetches the databases listing and pulls the id, name and item count from its mlit records into
 * fields. getDatabase then hands these out as a DaapDatabase that also carries the server host and
 * port. The constructor runs process once, after the superclass has downloaded the body. A root
 * tag other than avdb leaves the defaults of 0, an empty name and 0. Status and count tags are
 * read and discarded.
 */
package torvefen.daap;

import java.io.IOException;
import java.net.MalformedURLException;

public class DatabaseRequest extends Request {

	protected int databaseId = 0;
	protected String databaseName = "";
	protected int databaseSize = 0;
	protected String server;
	protected int port;

	public DatabaseRequest(String server, int port)
			throws MalformedURLException, IOException {
		super(server, port, "databases");
		this.server = server;
		this.port = port;
		this.process();
	}

	@Override
	protected void process() {

		String tag = this.readString(4);
		int containerSize = this.readInt();
		int valueData = 0;
		int insideSize = 0;

		if (!tag.contentEquals("avdb"))
			return;

		while (offset < containerSize && offset < data.length) {
			// Tags are lowercased so matching ignores the case the server sends.
			tag = this.readString(4).toLowerCase();
			valueData = 0;
			insideSize = this.readInt();
			switch (tag) {
			case "mstt":
				// The value is read only when it is exactly 4 bytes; any other size is skipped
				// whole so the next header stays aligned.
				if (insideSize == 4)
					valueData = this.readInt();
				else
					this.skipBytes(insideSize);
				break;
			case "muty":
				byte updateType = 0;
				if (insideSize == 1)
					updateType = this.readByte();
				else
					this.skipBytes(insideSize);
				// continue acts like break here, as nothing follows the switch in the loop body.
				continue;
			case "mtco":
				int numberOfSpecifiedDbs = 0;
				if (insideSize == 4)
					numberOfSpecifiedDbs = this.readInt();
				else
					this.skipBytes(insideSize);
				continue;
			case "mrco":
				int numberOfReturnedDbs = 0;
				if (insideSize == 4)
					numberOfReturnedDbs = this.readInt();
				else
					this.skipBytes(insideSize);
				continue;
			case "mlcl":
				continue;
			case "mlit":
				// Bounds the inner loop to this record: with offset 48 after the header and size
				// 60, reading stops at 108.
				int recordLimit = offset + insideSize;
				while (offset < recordLimit && offset < data.length) {
					String subtag = this.readString(4).toLowerCase();
					valueData = 0;
					insideSize = this.readInt();
					switch (subtag) {
					case "miid":
						if (insideSize == 4) {
							// Each mlit overwrites these fields, so with several records the last
							// one parsed wins.
							databaseId = this.readInt();
						} else
							this.skipBytes(insideSize);
						break;
					case "minm":
						databaseName = this.readString(insideSize);
						break;
					case "mper":
						// persistent id is skipped
						this.skipBytes(insideSize);
						break;
					case "mimc":
						if (insideSize == 4) {
							databaseSize = this.readInt();
						} else
							this.skipBytes(insideSize);
						break;
					case "mctc":
						if (insideSize == 4) {
							valueData = this.readInt();

						} else
							this.skipBytes(insideSize);
						break;
					default:
						this.skipBytes(insideSize);
						break;
					}
				}
				break;
			default:
				this.skipBytes(insideSize);
				break;
			}
		}
	}

	public DaapDatabase getDatabase() {
		// Copies the fields when constructed, so the returned object is a snapshot.
		class DD implements DaapDatabase {
			private int dbId;
			private String dbName;
			private int dbSize;
			private int port;
			private String server;

			public DD() {
				dbId = databaseId;
				dbName = databaseName;
				dbSize = databaseSize;
				// Qualified this is needed because DD's own port and server fields shadow the
				// outer ones.
				port = DatabaseRequest.this.port;
				server = DatabaseRequest.this.server;
			}

			@Override
			public int getDatabaseId() {
				return dbId;
			}

			@Override
			public String getDatabaseName() {
				return dbName;
			}

			@Override
			public int getSongCount() {
				return dbSize;
			}

			@Override
			public int getServerPort() {
				return this.port;
			}

			@Override
			public String getServerAddress() {
				return this.server;
			}
		}
		return new DD();
	}
}
