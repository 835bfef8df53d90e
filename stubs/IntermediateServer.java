/*
 * Stand-in for the intermediate web server (the storage and retrieve servlets), for local runs
 * and tests only. It keeps in memory what "op=put" sends under its id and gives it back on
 * "op=get", on any path, so both servlet URLs of a link may point at it.
 *
 * Start: java stubs/IntermediateServer.java PORT
 * The program reaches it only in debug mode (FNMT_CERTREQUEST_DEBUG=true), since it refuses plain
 * HTTP and loopback addresses otherwise.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class IntermediateServer {

	private static final Map<String, String> STORE = new ConcurrentHashMap<>();

	public static void main(final String[] args) throws IOException {
		final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", IntermediateServer::handle);
		server.start();
		System.out.println("Intermediate server stand-in listening on http://localhost:" + port + "/");
	}

	private static void handle(final HttpExchange exchange) throws IOException {
		final Map<String, String> params = new HashMap<>();
		parse(exchange.getRequestURI().getRawQuery(), params);
		parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);

		final String id = params.get("id");
		final String response;
		if (id == null || id.isEmpty()) {
			response = "ERR-01:=No se ha indicado el identificador";
		}
		else if ("put".equals(params.get("op")) && params.get("dat") != null) {
			STORE.put(id, params.get("dat"));
			System.out.println("put " + id + ": " + params.get("dat"));
			response = "OK";
		}
		else if ("get".equals(params.get("op"))) {
			response = STORE.getOrDefault(id, "ERR-06:=No existen datos con el identificador " + id);
			System.out.println("get " + id);
		}
		else {
			response = "ERR-02:=Operacion no soportada";
		}
		final byte[] body = response.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static void parse(final String text, final Map<String, String> params) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (final String pair : text.split("&")) {
			final int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}
}
