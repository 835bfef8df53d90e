/*
 * Serves HTTP on a loopback port picked by the system. A request with op=put stores dat under id
 * and answers OK, and op=get returns what is stored under id. Any other request returns the text
 * kept in store under its path, and anything absent answers ERR-06. Tests share store with the
 * handler, so they can seed answers before the program asks.
 */
package es.gob.torlelor.cert.certrequest;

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

/** Servidor intermedio de las pruebas: guarda lo que env&iacute;a "op=put" y lo devuelve con "op=get";
 * cualquier otra petici&oacute;n recibe el texto guardado con su ruta. */
final class TestServer implements AutoCloseable {

	final Map<String, String> store = new ConcurrentHashMap<>();

	private final HttpServer server;

	TestServer() throws IOException {
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		this.server.createContext("/", exchange -> {
			final Map<String, String> params = new HashMap<>();
			// Query and body are merged into one string. With no query, getRawQuery gives null,
			// which becomes the pair "null" and is skipped for lacking '='.
			final String query = exchange.getRequestURI().getRawQuery() + '&'
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (final String pair : query.split("&")) {
				final int eq = pair.indexOf('=');
				if (eq > 0) {
					// Only values are URL-decoded; names are taken raw. A later pair with the same
					// name replaces an earlier one, so a body value wins over a query value.
					params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
			String answer = this.store.getOrDefault(exchange.getRequestURI().getPath(), "ERR-06");
			if ("put".equals(params.get("op"))) {
				this.store.put(params.get("id"), params.get("dat"));
				answer = "OK";
			}
			else if ("get".equals(params.get("op"))) {
				answer = this.store.getOrDefault(params.get("id"), "ERR-06");
			}
			final byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			// The status is 200 even for ERR-06; the outcome is only in the body.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(body);
			}
		});
		this.server.start();
	}

	String url(final String path) {
		return "http://localhost:" + this.server.getAddress().getPort() + path;
	}

	@Override
	public void close() {
		this.server.stop(0);
	}
}
