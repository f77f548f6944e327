import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// HTTP for NetworkGameClient over MIDP's Connector, and the WBXML (WML) page decoder.
// useProxy is the player's answer to the proxy question. The route itself is the host's:
// a phone's access point, or here the JVM's http.proxyHost/http.proxyPort.
public final class NetConnection {
	private String url;
	private boolean useProxy;
	private byte keyLength;
	private byte[] keyBytes;
	private byte status;
	private NetResponse response;

	// the WBXML decoder's state
	private static byte[] wbxml;
	private static int pos;
	private static int strings;
	private static int page;
	private static boolean utf8;

	public NetConnection(String url, boolean useProxy, byte keyLength,
			byte[] keyBytes, byte status) {
		this.url = url;
		this.useProxy = useProxy;
		this.keyLength = keyLength;
		this.keyBytes = keyBytes;
		this.status = status;
	}

	// Sends the request and returns the reply, or null on failure (unused: null at the callers)
	public static NetResponse execute(NetRequest request, boolean useProxy,
			Object unused) {
		HttpConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpConnection) Connector.open(request.url);
			conn.setRequestMethod(request.method);
			if (request.headers != null) {
				Enumeration keys = request.headers.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					conn.setRequestProperty(key, (String) request.headers.get(key));
				}
			}
			if (request.body != null) {
				OutputStream out = conn.openOutputStream();
				out.write(request.body);
				out.close();
			}
			in = conn.openInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[512];
			int n;
			while ((n = in.read(buf)) > 0) {
				body.write(buf, 0, n);
			}
			return new NetResponse(body.toByteArray(), conn.getType());
		} catch (Exception e) {
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (conn != null) {
					conn.close();
				}
			} catch (Exception e) {
			}
		}
	}

	// Posts the status byte and the first keyLength key bytes to the url; 1 when a reply came
	public byte connect() {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(status);
		body.write(keyBytes, 0, Math.max(keyLength, 0));
		response = execute(new NetRequest(url, "POST", body.toByteArray(), null),
				useProxy, null);
		return (byte) (response == null ? 0 : 1);
	}

	public NetResponse getResponse() {
		return response;
	}

	// The index-th (from 1) piece of text between the page's tags, trimmed, as the content
	public NetResponse parsePage(String page, int index) {
		StringBuffer text = new StringBuffer();
		boolean inTag = false;
		for (int i = 0; i <= page.length(); i++) {
			char c = i < page.length() ? page.charAt(i) : '<';
			if (c == '<' || c == '>') {
				String piece = text.toString().trim();
				if (!inTag && piece.length() > 0 && --index == 0) {
					try {
						return new NetResponse(piece.getBytes("UTF-8"), "text/plain");
					} catch (Exception e) {
					}
				}
				inTag = c == '<';
				text.setLength(0);
			} else {
				text.append(c);
			}
		}
		return new NetResponse(null, null);
	}

	// Posts serverId, requestCode and the result (0 ok, 1 failed) to the url
	public void report(int serverId, int requestCode, int result) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeInt(serverId);
			out.writeInt(requestCode);
			out.writeInt(result);
		} catch (Exception e) {
		}
		execute(new NetRequest(url, "POST", bytes.toByteArray(), null), useProxy,
				null);
	}

	// WBXML 1.x: version, public id, charset, string table, then the root element
	public static synchronized String decodeWbxml(byte[] data) {
		wbxml = data;
		pos = 1;
		page = 0;
		try {
			if (readInt() == 0) {
				readInt(); // the public id is in the string table
			}
			utf8 = data[0] == 0 || readInt() == 106; // WBXML 1.0 has no charset
			int length = readInt();
			strings = pos;
			pos += length;
			return readContent(new XmlNode(2)).toString();
		} catch (Exception e) {
			return null;
		}
	}

	// mb_u_int32
	private static int readInt() {
		int b;
		int value = 0;
		do {
			b = wbxml[pos++];
			value = value << 7 | b & 0x7F;
		} while ((b & 0x80) != 0);
		return value;
	}

	// An inline string, or one from the string table at the offset that follows
	private static String readString(boolean inline) throws Exception {
		int start = inline ? pos : strings + readInt();
		int end = start;
		while (wbxml[end] != 0) {
			end++;
		}
		if (inline) {
			pos = end + 1;
		}
		return utf8 ? new String(wbxml, start, end - start, "UTF-8")
				: new String(wbxml, start, end - start);
	}

	// Reads the data of global token t; returns its text, or null if it has none
	private static String readToken(int t) throws Exception {
		if (t == 0) {
			pos++;
		} else if (t == 2) {
			return String.valueOf((char) readInt());
		} else if (t == 3 || t == 0x83) {
			return readString(t == 3);
		} else if ((t >= 0x40 && t <= 0x42) || (t >= 0x80 && t <= 0x82)) {
			return "$(" + readString(t < 0x80) + ")"; // a WML variable
		} else if (t == 4) {
			readInt();
		} else if (t == 0xC3) {
			int length = readInt();
			pos += length;
		}
		return null;
	}

	// Skips attributes (or a processing instruction) up to their END
	private static void skipAttributes() throws Exception {
		int t;
		while ((t = wbxml[pos++] & 0xFF) != 1) {
			readToken(t);
		}
	}

	// Adds the content up to END (or the data's end) to parent; returns the last element
	private static XmlNode readContent(XmlNode parent) throws Exception {
		StringBuffer text = new StringBuffer();
		XmlNode last = null;
		while (pos < wbxml.length) {
			int t = wbxml[pos++] & 0xFF;
			if (t == 1) {
				break;
			} else if (t == 0) {
				page = wbxml[pos++];
			} else if (t == 0x43) {
				skipAttributes();
			} else if ((t & 0x3F) < 4) {
				String s = readToken(t);
				if (s != null) {
					text.append(s);
				}
			} else {
				addText(parent, text);
				last = new XmlNode(2);
				if ((t & 0x3F) == 4) {
					readInt(); // a literal tag name
				} else {
					last.tagId = page << 6 | t & 0x3F;
				}
				if ((t & 0x80) != 0) {
					skipAttributes();
				}
				if ((t & 0x40) != 0) {
					readContent(last);
				}
				addChild(parent, last);
			}
		}
		addText(parent, text);
		return last;
	}

	private static void addText(XmlNode parent, StringBuffer text) {
		if (text.length() > 0) {
			XmlNode node = new XmlNode(1);
			node.nodeName = text.toString();
			addChild(parent, node);
			text.setLength(0);
		}
	}

	private static void addChild(XmlNode parent, XmlNode child) {
		parent.addChild(child);
		parent.hasChildren = true;
	}
}
