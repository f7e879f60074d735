/*
 * Base for DAAP queries: the constructor downloads the whole HTTP response for server, port and
 * path into data. Subclasses then parse it with read helpers that share and advance offset,
 * reading multi-byte values big-endian. process is not called here, so each subclass constructor
 * must call it after setting its own fields.
 */
package torvefen.daap;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public abstract class Request {

	protected String server;
	protected int port;
	protected String httprequest;
	protected int offset = 0;
	protected byte[] data;

	public Request(String server, int port, String httprequest)
			throws MalformedURLException, IOException {
		this.server = server;
		this.port = port;
		this.httprequest = httprequest;
		this.getResponse();
	}

	protected abstract void process();

	protected void getResponse() throws MalformedURLException, IOException {
		URL url = new URL("http://" + server + ":" + port + "/" + httprequest);
		URLConnection urlc = url.openConnection();
		// -1 means unknown length, and the loop then reads to end of stream. Otherwise it reads
		// exactly that many bytes, e.g. 20000 as 8192, 8192 and 3616, and throws EOFException if
		// the stream ends early.
		int length = urlc.getContentLength();
		DataInputStream in = new DataInputStream(urlc.getInputStream());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		try {
			int remaining = length;
			while (length < 0 || remaining > 0) {
				int toRead = length < 0 ? buffer.length
						: Math.min(buffer.length, remaining);
				int n = in.read(buffer, 0, toRead);
				if (n < 0) {
					if (length >= 0)
						throw new EOFException();
					break;
				}
				out.write(buffer, 0, n);
				remaining -= n;
			}
		} finally {
			in.close();
		}
		data = out.toByteArray();
	}

	protected String readString(int length) {
		String result = "";
		// A negative or too-long length moves offset to the end so callers' loops stop, and an
		// empty string is returned.
		if (length < 0 || length > data.length - offset) {
			offset = data.length;
			return result;
		}
		try {
			result = new String(data, offset, length, "UTF-8");
			offset += length;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	protected int readInt() {
		int result = 0;
		try {
			// Bytes 00 00 01 02 give 258. If fewer than 4 bytes remain, the exception is printed,
			// 0 is returned and offset is left unchanged.
			result = (Byte.toUnsignedInt(data[offset]) << 24)
					+ (Byte.toUnsignedInt(data[offset + 1]) << 16)
					+ (Byte.toUnsignedInt(data[offset + 2]) << 8)
					+ Byte.toUnsignedInt(data[offset + 3]);
			offset += 4;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	protected short readShort() {
		short result = 0;
		try {
			// The cast wraps values above 32767: FF FE gives -2.
			result = (short) ((Byte.toUnsignedInt(data[offset]) << 8) + Byte
					.toUnsignedInt(data[offset + 1]));
			offset += 2;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	protected byte readByte() {
		if (offset < 0 || offset >= data.length)
			return 0;
		byte result = data[offset];
		offset++;
		return result;
	}

	protected void skipBytes(int skip) {
		// An invalid skip jumps to the end of data instead of past it.
		if (skip < 0 || skip > data.length - offset)
			offset = data.length;
		else
			offset += skip;
	}
}
