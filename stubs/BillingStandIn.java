/*
 * STAND-IN, NOT THE BILLING SERVER. A plain HTTP server for game runs and tests: it answers every
 * purchase request (GET /pay?id=<id>) with the body "unpaid" and never answers "paid".
 * Start: java -cp target/test-classes BillingStandIn [port]      (port 8765 when left out)
 * and run the game with -Dbilling.url=http://localhost:8765/pay (or the JAD property Billing-URL).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

public final class BillingStandIn implements HttpHandler {
	/** Starts the stand-in on localhost; port 0 takes a free port (server.getAddress().getPort()). */
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new BillingStandIn());
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		byte[] body = "unpaid".getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("billing stand-in (always unpaid): http://localhost:" + port + "/pay");
	}
}
