package de.dn.synapse.llmgateway;

import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.HttpRoutes;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;

/**
 * Das Gateway als Pfad am Desktop-Port, etwa {@code /api}. Anfragen unter dem Pfad werden ohne
 * den Präfix an das laufende Gateway durchgereicht, die Antworten strömend zurückgegeben.
 */
final class DesktopRoute implements AutoCloseable {

    /** Hop-by-hop- und vom HTTP-Client selbst gesetzte Kopfzeilen, die nicht weitergereicht werden. */
    private static final Set<String> HOP = Set.of("connection", "keep-alive", "proxy-connection",
            "transfer-encoding", "te", "trailer", "upgrade", "host", "content-length", "expect",
            "http2-settings");

    /**
     * One shared client for all forwarded requests, fixed to HTTP/1.1.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .version(HttpClient.Version.HTTP_1_1)
            .build();

    private final Kernel kernel;
    private final GatewaySettings settings;
    private final Forwarder.Switch target;
    private final Consumer<String> log;
    private final Runnable unwatch;
    /**
     * Starts as a no-op, so apply and close can always call it.
     */
    private Runnable unregister = () -> {
    };
    /**
     * "" means no path is registered.
     */
    private String current = "";
    /** Nach close registriert auch ein schon ausgelöster Watch-Aufruf nichts mehr. */
    private boolean closed;

    DesktopRoute(Kernel kernel, GatewaySettings settings, Forwarder.Switch target,
                 Consumer<String> log) {
        this.kernel = kernel;
        this.settings = settings;
        this.target = target;
        this.log = log;
        // Ändert sich der Pfad in den Settings, wird die Registrierung ohne Neustart nachgezogen.
        this.unwatch = kernel.registry().watch("system/llm-gateway/path", (path, value) -> {
            String failure = apply();
            if (failure != null) {
                log.accept(failure);
            }
        });
    }

    synchronized String current() {
        return current;
    }

    /**
     * Hält die Registrierung an den Settings-Wert – leer nimmt den Pfad, sonst bedient er das
     * Gateway. Liefert die Meldung, wenn der Pfad nicht geht, {@code null} sonst.
     */
    synchronized String apply() {
        String wanted = settings.get("path");
        // After a failure, current stays "", so the same value is tried again on the next apply.
        if (closed || wanted.equals(current)) {
            return null;
        }
        // The old registration is removed before the new one is added, so the path is briefly
        // unserved while it changes.
        unregister.run();
        unregister = () -> {
        };
        current = "";
        if (wanted.isEmpty()) {
            return null;
        }

        HttpRoutes routes = kernel.extension(HttpRoutes.class).orElse(null);
        if (routes == null) {
            return "Diese Fassung von Synapse bietet keine Pfade am Desktop-Port an.";
        }
        try {
            // The register call rejects unusable paths with IllegalArgumentException, whose
            // message is returned as the failure.
            unregister = routes.register(wanted, request -> forward(request, wanted));
        } catch (IllegalArgumentException badPath) {
            return badPath.getMessage();
        }
        current = wanted;
        log.accept("erreichbar unter " + wanted + "/v1 am Desktop-Port");
        return null;
    }

    /** Reicht eine Anfrage ohne den Präfix an das Gateway durch und die Antwort strömend zurück. */
    HttpResult forward(HttpRequest request, String prefix) {
        URI base = target.target();
        // An error body in the same JSON error shape the gateway returns, with Retry-After so
        // clients try again shortly.
        if (base == null) {
            return HttpResult.of(503, "application/json; charset=utf-8",
                    ("{\"error\":{\"message\":\"Das LLM-Gateway läuft nicht "
                            + "– in Synapse mit „llm-gateway start“ starten.\","
                            + "\"type\":\"server_error\",\"code\":\"gateway_not_running\"}}")
                            .getBytes(StandardCharsets.UTF_8)).withHeader("Retry-After", "5");
        }

        // The request path starts with the registered prefix. For example, prefix "/api" and
        // "/api/v1/models" give "/v1/models"; "/api" alone gives "/".
        String rest = request.path().substring(prefix.length());
        // An absolute path replaces the base path, and the query is re-encoded rather than copied
        // raw.
        URI uri = base.resolve((rest.isEmpty() ? "/" : rest) + query(request.query()));

        java.net.http.HttpRequest.Builder upstream = java.net.http.HttpRequest.newBuilder(uri)
                .timeout(Duration.ofHours(1))
                .method(request.method(),
                        request.method().equals("GET") || request.method().equals("HEAD")
                                ? java.net.http.HttpRequest.BodyPublishers.noBody()
                                : java.net.http.HttpRequest.BodyPublishers.ofByteArray(request.body()));
        request.headers().forEach((name, value) -> {
            // A client-supplied X-Forwarded-For is dropped; only the peer address set below is
            // sent.
            if (HOP.contains(name.toLowerCase(Locale.ROOT))
                    || name.equalsIgnoreCase("x-forwarded-for")) {
                return;
            }
            // The HTTP client refuses certain restricted headers by throwing, and these are simply
            // skipped.
            try {
                upstream.header(name, value);
            } catch (IllegalArgumentException ignored) {
                // Kopfzeilen, die der HTTP-Client nicht durchlässt, entfallen.
            }
        });
        upstream.header("X-Forwarded-For", host(request.socketAddress()));

        HttpResponse<InputStream> response;
        try {
            response = HTTP.send(upstream.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IOException unreachable) {
            return HttpResult.of(502, "application/json; charset=utf-8",
                    ("{\"error\":{\"message\":\"Gateway nicht erreichbar: "
                            + String.valueOf(unreachable.getMessage()).replace("\"", "'")
                            + "\",\"type\":\"server_error\","
                            + "\"code\":\"gateway_unreachable\"}}")
                            .getBytes(StandardCharsets.UTF_8));
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return HttpResult.text(503, "unterbrochen");
        }

        String type = response.headers().firstValue("Content-Type").orElse(null);
        HttpResult result = HttpResult.streaming(response.statusCode(), type, out -> {
            try (InputStream in = response.body()) {
                byte[] buffer = new byte[8192];
                // Flushing each chunk passes streamed output through as it arrives instead of
                // after the whole body.
                for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                    out.write(buffer, 0, read);
                    out.flush();
                }
            }
        });
        // Only the first value of each header is passed on. Content-Type is already set above, and
        // names starting with ":" are skipped.
        for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
            String name = header.getKey().toLowerCase(Locale.ROOT);
            if (HOP.contains(name) || name.equals("content-type") || name.startsWith(":")
                    || header.getValue().isEmpty()) {
                continue;
            }
            result = result.withHeader(name, header.getValue().get(0));
        }
        // Kein zwischengeschalteter Proxy soll die Antwort puffern.
        return result.withHeader("x-accel-buffering", "no");
    }

    /** Setzt die Query neu kodiert zusammen, mit führendem {@code ?}; leer ohne Parameter. */
    static String query(Map<String, List<String>> query) {
        if (query == null || query.isEmpty()) {
            return "";
        }
        StringJoiner joined = new StringJoiner("&", "?", "");
        // Each value becomes its own pair, and spaces are encoded as "+": {"a":["x y","z"]} gives
        // "?a=x+y&a=z".
        query.forEach((name, values) -> values.forEach(value ->
                joined.add(URLEncoder.encode(name, StandardCharsets.UTF_8)
                        + "=" + URLEncoder.encode(value, StandardCharsets.UTF_8))));
        return joined.toString();
    }

    /** Nur die Adresse aus einer Socket-Adresse, ohne Port und eckige Klammern. */
    static String host(String socketAddress) {
        if (socketAddress == null) {
            return "";
        }
        String address = socketAddress.startsWith("/")
                ? socketAddress.substring(1) : socketAddress;
        if (address.startsWith("[")) {
            int end = address.indexOf(']');
            return end > 0 ? address.substring(1, end) : address;
        }
        int colon = address.lastIndexOf(':');
        // A port is stripped only when there is exactly one colon; an unbracketed IPv6 address
        // stays as it is.
        return colon > 0 && address.indexOf(':') == colon ? address.substring(0, colon) : address;
    }

    @Override
    public synchronized void close() {
        // The watch is removed first, and closed stops a watch call already waiting for the lock,
        // so a settings change cannot re-register the route after it has been removed.
        unwatch.run();
        unregister.run();
        current = "";
        closed = true;
    }
}
