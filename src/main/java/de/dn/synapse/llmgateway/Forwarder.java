/*
 * Runs the gateway's listener as a long-lived program: run() starts an Undertow HTTP listener on
 * the configured port and bind address. Its handler checks the firewall, then proxies through a
 * shared Switch. The Switch holds the current backend in a volatile field, so target(URI) can
 * point traffic at a new container while the listener keeps running. stop() stops the server that
 * run() started; when awaitStop returns, run()'s finally block unregisters the port from the
 * firewall and stops the server.
 */
package de.dn.synapse.llmgateway;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.net.firewall.Firewall;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.proxy.ProxyCallback;
import io.undertow.server.handlers.proxy.ProxyClient;
import io.undertow.server.handlers.proxy.ProxyConnection;
import io.undertow.server.handlers.proxy.ProxyHandler;
import io.undertow.server.handlers.proxy.SimpleProxyClientProvider;
import io.undertow.util.Headers;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import org.xnio.IoUtils;

/**
 * Der Weiterleiter: ein langlaufender Desktop-Prozess. Er lauscht auf dem Gateway-Port und leitet an das {@link Switch} weiter;
 * bei einem Containertausch zeigt nur das Ziel neu, nicht der Listener.
 */
final class Forwarder implements Program {

	/**
	 * Also the service name under which the port is registered with the firewall.
	 */
	static final String NAME = "llm-gateway";

	private final Switch target;
	private final GatewaySettings settings;
	/**
	 * Written by the thread in run() and read by stop(); null while nothing is listening.
	 */
	private volatile Undertow server;

	/** Das austauschbare Ziel der Weiterleitung; ohne Ziel liefert es keins. */
	static final class Switch implements ProxyClient {

		/**
		 * Readers copy this field to a local once, so the URI and the client they use belong to
		 * the same backend.
		 */
		private volatile Backend current;

		private record Backend(URI uri, SimpleProxyClientProvider client) {
		}

		private record Target(Backend backend) implements ProxyClient.ProxyTarget {
		}

		/** Setzt das Ziel neu; null = kein Ziel. */
		void target(URI uri) {
			// Each new URI gets its own SimpleProxyClientProvider; null clears the target.
			current = uri == null ? null : new Backend(uri, new SimpleProxyClientProvider(uri));
		}

		URI target() {
			Backend backend = current;
			return backend == null ? null : backend.uri();
		}

		@Override
		public ProxyClient.ProxyTarget findTarget(HttpServerExchange exchange) {
			// The Target holds the backend read here, so getConnection for this exchange uses it
			// even if the target is switched in between.
			Backend backend = current;
			return backend == null ? null : new Target(backend);
		}

		@Override
		public void getConnection(ProxyClient.ProxyTarget target, HttpServerExchange exchange,
				ProxyCallback<ProxyConnection> callback, long timeout, TimeUnit timeUnit) {
			// Relies on findTarget having produced the Target.
			SimpleProxyClientProvider client = ((Target) target).backend().client();
			client.getConnection(client.findTarget(exchange), exchange, callback, timeout, timeUnit);
		}
	}

	Forwarder(Switch target, GatewaySettings settings) {
		this.target = target;
		this.settings = settings;
	}

	/** Firewall-Prüfung und Durchleitung; ohne Ziel antwortet er mit 503. */
	static HttpHandler handler(Switch target, BiPredicate<InetSocketAddress, InetSocketAddress> allowed) {
		// A max request time of -1 means no time limit. The client's Host header is passed on
		// unchanged, and X-Forwarded headers are not reused.
		HttpHandler forward = ProxyHandler.builder().setProxyClient(target).setMaxRequestTime(-1).setRewriteHostHeader(false)
				.setReuseXForwarded(false).build();
		return exchange -> {
			// A connection the firewall rejects is closed without any response.
			if (!allowed.test(exchange.getSourceAddress(), exchange.getDestinationAddress())) {
				IoUtils.safeClose(exchange.getConnection());
				return;
			}
			// With no target the client gets a 503 whose JSON error body names the start command,
			// plus Retry-After of 5 seconds.
			if (target.target() == null) {
				byte[] body = "{\"error\":{\"message\":\"Das LLM-Gateway läuft nicht – in Synapse mit „llm-gateway start“ starten.\",\"type\":\"server_error\",\"code\":\"gateway_not_running\"}}"
						.getBytes(StandardCharsets.UTF_8);
				exchange.setStatusCode(503);
				exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "application/json; charset=utf-8");
				exchange.getResponseHeaders().put(Headers.RETRY_AFTER, "5");
				exchange.getResponseSender().send(ByteBuffer.wrap(body));
				return;
			}
			forward.handleRequest(exchange);
		};
	}

	@Override
	public void run(ProcessContext context) throws Exception {
		Optional<Firewall> firewall = context.kernel().extension(Firewall.class);
		// With a firewall extension its allowsTcp decides each connection.
		BiPredicate<InetSocketAddress, InetSocketAddress> allowed = firewall.<BiPredicate<InetSocketAddress, InetSocketAddress>>map(
				f -> f::allowsTcp).orElse((remote, local) -> true); // ohne Firewall ist jeder Zugriff frei
		int port = settings.number("port");
		String bind = settings.get("bind");
		// Port 0 opens no listener; the program just waits for its stop.
		if (port == 0) { // ohne eigenen Port erreichen Clients das Gateway über den Pfad am Desktop-Port
			context.log("Kein eigener Port (port 0); Clients über den Pfad am Desktop-Port");
			context.awaitStop();
			return;
		}
		// Request and idle timeouts are both one hour (3,600,000 ms).
		Undertow created = Undertow.builder().addHttpListener(port, bind)
				.setServerOption(UndertowOptions.NO_REQUEST_TIMEOUT, 3_600_000)
				.setServerOption(UndertowOptions.IDLE_TIMEOUT, 3_600_000).setHandler(handler(target, allowed)).build();
		created.start();
		// Assigned only after start(), so stop() only ever sees a started server.
		this.server = created;
		// Registers the port with the firewall under NAME; the returned Runnable unregisters it,
		// and without a firewall it does nothing.
		Runnable unregister = firewall.map(
				f -> f.service(NAME, () -> Set.of(port))).orElse(() -> {
				});
		context.log("Weiterleiter lauscht auf " + bind + ":" + port
				+ (target.target() == null ? " (noch kein Container)" : " → " + target.target()));
		try {
			context.awaitStop();
		} finally {
			unregister.run();
			created.stop();
			this.server = null;
		}
	}

	@Override
	public void stop(ProcessContext context) {
		// A local copy, so a concurrent reset to null in run()'s finally cannot cause a null
		// dereference.
		Undertow running = server;
		if (running != null) {
			running.stop();
		}
	}
}
