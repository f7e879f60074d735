/*
 * Fetches server-info and prints each tag of the msrv reply, with its size and decoded value, to
 * standard output; nothing is stored on the object. process checks the root tag, then reads one
 * tag header per iteration. It decodes the payload by the width the switch expects for that tag
 * and skips it whole when the size differs. Version tags go through getVersionString, which turns
 * their four bytes into dotted text.
 */
package torvefen.daap;

import java.io.IOException;
import java.net.MalformedURLException;

public class ServerInfoRequest extends Request {

	public ServerInfoRequest(String server, int port)
			throws MalformedURLException, IOException {
		super(server, port, "server-info");
		process();
	}

	@Override
	protected void process() {
		String tag = readString(4);
		int containerSize = this.readInt();
		int insideSize = 0;
		// Any other root tag ends parsing with nothing printed.
		if (!tag.contentEquals("msrv"))
			return;
		// The bound adds the 8-byte outer header to containerSize.
		while (offset < 8 + containerSize && offset < data.length) {
			tag = readString(4).toLowerCase();
			insideSize = readInt();
			// Reset per tag so the printed value reflects only the current tag.
			int intval = 0;
			byte byteval = 0;
			String stringval = "";
			switch (tag) {
			case "minm":
				stringval = this.readString(insideSize);
				break;
			case "mstt":
				if (insideSize == 4)
					intval = this.readInt();
				else
					skipBytes(insideSize);
				break;
			case "apro":
				// Version payloads are four single bytes, hence the size check.
				if (insideSize == 4)
					stringval = this.getVersionString();
				else
					skipBytes(insideSize);
				break;
			case "mpro":
				if (insideSize == 4)
					stringval = this.getVersionString();
				else
					skipBytes(insideSize);
				break;
			case "aesv":
				if (insideSize == 4)
					stringval = this.getVersionString();
				else
					skipBytes(insideSize);
				break;
			case "msal":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "msup":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "mspi":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "mstm":
				if (insideSize == 4)
					intval = this.readInt();
				else
					skipBytes(insideSize);
				break;
			case "msex":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "msbr":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "mslr":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "msrs":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "msdc":
				if (insideSize == 4)
					intval = this.readInt();
				else
					skipBytes(insideSize);
				break;
			case "msau":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "mstc":
				if (insideSize == 4)
					intval = this.readInt();
				else
					skipBytes(insideSize);
				break;
			case "msto":
				if (insideSize == 4)
					intval = this.readInt();
				else
					skipBytes(insideSize);
				break;
			case "msqy":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			case "msix":
				if (insideSize == 1)
					byteval = this.readByte();
				else
					skipBytes(insideSize);
				break;
			default:
				skipBytes(insideSize);
				break;
			}
			// At most one of intval and byteval is set per tag, so their sum prints that one; a
			// byte is signed, so FF prints -1.
			System.out.println("Tag: " + tag + "\nSize: " + insideSize + "\nValue: " + (intval+byteval) + "\nData: " + stringval +"\n");
		}
	}

	private String getVersionString() {
		byte major = this.readByte();
		byte minor = this.readByte();
		byte build = this.readByte();
		byte revis = this.readByte();
		String result = "";
		if (major != 0) {
			result = result + major + ".";
		}
		if (minor != 0 || !result.isEmpty()) {
			result = result + minor + ".";
		}
		if (build != 0 || !result.isEmpty()) {
			result = result + build + ".";
		}
		if (revis != 0 || !result.isEmpty()) {
			result = result + revis;
		}
		return result;
	}

}
