import java.util.Hashtable;

// An HTTP request for NetConnection.execute: the url, the method, the body and extra headers
public final class NetRequest {
	String url;
	String method;
	byte[] body;
	// header name -> value, or null for none
	Hashtable headers;

	public NetRequest(String url, String method, byte[] body, Hashtable headers) {
		this.url = url;
		this.method = method;
		this.body = body;
		this.headers = headers;
	}
}
