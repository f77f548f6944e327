import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

// Stand-in for the billing server that NetworkGameClient posts its activation request to (not
// the real service, which can't be had). It listens on 127.0.0.1 only; the game's JVM reaches it
// through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>. It always answers unpaid: without
// a phone number and code it asks for them (reply 102, which reopens the form), with them it
// refuses (reply 110 with a notice). Start: java stubs/BillingServer.java <port>
public final class BillingServer implements HttpHandler {
	public static void main(String[] args) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Integer.parseInt(args[0])), 0);
		server.createContext("/", new BillingServer());
		server.start();
	}

	public void handle(HttpExchange exchange) throws IOException {
		// the request: serverId, requestCode, sequenceNumber, 0, clientType, 0, phone, code
		DataInputStream in = new DataInputStream(exchange.getRequestBody());
		String request = "";
		String phone = "";
		String code = "";
		try {
			for (int i = 0; i < 6; i++) {
				request = request + in.readInt() + " ";
			}
			phone = in.readUTF();
			code = in.readUTF();
		} catch (IOException e) {
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI()
				+ " ints: " + request + "phone: " + phone + " code: " + code);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		if (phone.length() == 0 || code.length() == 0) {
			out.write(102);
			out.writeUTF("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\u7801\u548c\u9a8c\u8bc1\u7801"); // enter phone number and code
		} else {
			out.write(110);
			out.writeUTF("\u672a\u4ed8\u8d39\uff0c\u6fc0\u6d3b\u5931\u8d25"); // not paid, activation failed
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, bytes.size());
		exchange.getResponseBody().write(bytes.toByteArray());
		exchange.close();
	}
}
