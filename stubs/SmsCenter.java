/*
 * Stand-in for the phone's text messaging, which this machine does not have. The program's
 * AccountService posts each text message here (POST /sms, body: UTF phone number, UTF text, as
 * DataOutputStream writes them); this prints the number and the text, one line per message:
 *   SMS to <number>: <text>
 * Nothing is sent anywhere.
 *
 * Run from the project folder: java stubs/SmsCenter.java [port] (default 8081). The program
 * reaches it through -Dsms.center=http://127.0.0.1:PORT/sms, which is its default for port 8081.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class SmsCenter {
	static final PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8);

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/sms", SmsCenter::handle);
		server.start();
		out.println("messaging stand-in on http://127.0.0.1:" + port + "/sms");
	}

	static void handle(HttpExchange exchange) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
		String number = in.readUTF();
		String text = in.readUTF();
		out.println("SMS to " + number + ": " + text);
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
