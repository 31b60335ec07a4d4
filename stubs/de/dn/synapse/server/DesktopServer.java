// Stand-in for the Synapse host's desktop port: serves the paths that modules register through HttpRoutes.
package de.dn.synapse.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/** HTTP on the desktop port; anything under no registered path is 404. */
public final class DesktopServer {

	private final HttpServer server;

	public DesktopServer(int port, HttpRoutes routes) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			try (exchange) {
				HttpRoutes.Handler handler = routes.find(exchange.getRequestURI().getPath());
				HttpResult result = handler == null ? HttpResult.text(404, "Nicht gefunden")
						: handler.handle(request(exchange));
				write(exchange, result);
			}
		});
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private static HttpRequest request(HttpExchange exchange) throws IOException {
		Map<String, List<String>> query = new LinkedHashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null && !raw.isEmpty()) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
				query.computeIfAbsent(name, n -> new ArrayList<>()).add(value);
			}
		}
		Map<String, String> headers = new LinkedHashMap<>();
		exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
		return new HttpRequest(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), query, headers,
				exchange.getRequestBody().readAllBytes(), exchange.getRemoteAddress().toString());
	}

	private static void write(HttpExchange exchange, HttpResult result) throws IOException {
		if (result.contentType() != null) {
			exchange.getResponseHeaders().set("Content-Type", result.contentType());
		}
		result.headers().forEach((name, value) -> exchange.getResponseHeaders().set(name, value));
		if (result.isStreaming()) {
			exchange.sendResponseHeaders(result.status(), 0);
			try (OutputStream out = exchange.getResponseBody()) {
				result.body().write(out);
			}
		} else {
			java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
			result.body().write(buffer);
			exchange.sendResponseHeaders(result.status(), buffer.size() == 0 ? -1 : buffer.size());
			try (OutputStream out = exchange.getResponseBody()) {
				buffer.writeTo(out);
			}
		}
	}
}
