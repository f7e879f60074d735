/*
 * Describes one server database: id, name, song count, host and port.
 */
package torvefen.daap;

public interface DaapDatabase {
	public int getDatabaseId();
	public String getDatabaseName();
	public int getSongCount();
	public int getServerPort();
	public String getServerAddress();
}
