package de.dn.synapse.llmgateway;

import de.dn.jsd.api.json.Json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Minimaler Docker-Engine-Client ohne Dritt-Bibliothek: er spricht schlichtes
 * HTTP/1.1 über die {@link DockerConnection}. Abgedeckt sind Image holen und
 * bauen, Container-Lebenszyklus, Volumes und Protokolle.
 *
 * <p>Jeder Aufruf öffnet eine frische Verbindung mit {@code Connection: close};
 * Antworten mit Chunked-Framing werden selbst dekodiert, Antworten ohne Länge
 * bis zum Verbindungsende gelesen.</p>
 */
final class DockerClient {

    /** Docker-API-Version im Endpunkt-Pfad. */
    private static final String API = "/v1.41";

    private final DockerConnection.Opener opener;

    record Response(int status, byte[] body) {
        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }
        boolean ok() {
            return status >= 200 && status < 300;
        }
    }

    DockerClient(DockerConnection.Opener opener) {
        this.opener = opener;
    }

    /**
     * Ein Request/Antwort-Zyklus.
     *
     * @param body String, {@code byte[]} (roh, z. B. Tar-Kontext), ein anderes
     * Objekt (als JSON geschrieben) oder {@code null}. Mit {@code lineSink}
     * wird die Antwort zusätzlich zeilenweise weitergereicht (Image-Pull
     * liefert JSON-Lines); der vollständige Body steht immer in der Antwort.
     */
    Response call(String method, String path, Object body, Map<String, String> headers,
                  Consumer<String> lineSink) throws IOException {
        // The payload rule: null sends no body, a byte[] goes out unchanged, a String is sent as
        // it is, and any other object is serialized with Json.write. Text is always encoded as
        // UTF-8.
        byte[] payload = body == null ? new byte[0]
                : body instanceof byte[] bytes ? bytes
                : (body instanceof String text ? text : Json.write(body))
                        .getBytes(StandardCharsets.UTF_8);
        try (DockerConnection connection = opener.open()) {
            StringBuilder head = new StringBuilder();
            head.append(method).append(' ').append(API).append(path).append(" HTTP/1.1\r\n")
                    .append("Host: docker\r\n")
                    .append("Connection: close\r\n")
                    .append("User-Agent: Synapse\r\n");
            if (body != null) {
                head.append("Content-Type: ").append(body instanceof byte[]
                        ? "application/x-tar" : "application/json").append("\r\n");
            }
            // Content-Length is always sent, even when it is 0, so the engine knows where the
            // request ends.
            head.append("Content-Length: ").append(payload.length).append("\r\n");
            if (headers != null) {
                // Extra headers are written after the defaults, without escaping. Names and values
                // must not contain CR or LF.
                headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
            }
            head.append("\r\n");
            OutputStream out = connection.out();
            out.write(head.toString().getBytes(StandardCharsets.UTF_8));
            out.write(payload);
            out.flush();
            // The response is read completely before try-with-resources closes the connection.
            return read(connection.in(), lineSink);
        }
    }

    Response call(String method, String path, Object body) throws IOException {
        return call(method, path, body, null, null);
    }

    /** Liest Status, Header und (dekodierten) Body einer Antwort. */
    static Response read(InputStream in, Consumer<String> lineSink) throws IOException {
        String status = line(in);
        if (status == null || !status.startsWith("HTTP/")) {
            throw new IOException("Keine HTTP-Antwort von Docker: " + status);
        }
        // The status code is the second space-separated token. For example, "HTTP/1.1 204 No
        // Content" gives 204.
        int code = Integer.parseInt(status.split(" ")[1]);
        Map<String, String> headers = new LinkedHashMap<>();
        // Headers end at the first empty line or at EOF. Names are lower-cased so the lookups
        // below ignore case. A repeated header keeps its last value, and lines without a name
        // before ':' are ignored.
        for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
            int colon = header.indexOf(':');
            if (colon > 0) {
                headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT),
                        header.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        LineSplitter splitter = new LineSplitter(lineSink);
        // Chunked framing takes precedence over Content-Length. A body is read to end of stream
        // only when neither is present.
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (String size = line(in); size != null; size = line(in)) {
                // The chunk size is hexadecimal, and anything after ';' is dropped. For example,
                // "1a;x" gives 26.
                int length = Integer.parseInt(size.split(";")[0].trim(), 16);
                if (length == 0) {
                    // Only one line is consumed after the zero chunk, so trailer fields are not
                    // read. The connection closes right after, so nothing further is read from it.
                    line(in); // abschließendes CRLF der Chunk-Folge
                    break;
                }
                byte[] chunk = in.readNBytes(length);
                body.write(chunk);
                // The splitter gets the same bytes as the body. Lines that span chunks are joined
                // because the splitter keeps its buffer across feed calls.
                splitter.feed(chunk);
                line(in); // CRLF nach dem Chunk-Inhalt
            }
        } else if (headers.containsKey("content-length")) {
            byte[] data = in.readNBytes(Integer.parseInt(headers.get("content-length")));
            body.write(data);
            splitter.feed(data);
        } else if (code != 204 && code != 304) {
            // ohne Länge bis Verbindungsende lesen
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
                body.write(buffer, 0, read);
                // The buffer is reused on each read, so the splitter gets a copy of exactly the
                // bytes read.
                splitter.feed(Arrays.copyOf(buffer, read));
            }
        }
        // This flushes a last line that has no trailing newline.
        splitter.end();
        return new Response(code, body.toByteArray());
    }

    /** Eine CRLF-/LF-Zeile von {@code in} lesen (oder {@code null} bei {@code EOF}). */
    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        int read;
        // LF ends a line, and every CR is dropped wherever it appears. Decoding happens once per
        // whole line, so multi-byte UTF-8 characters stay intact.
        while ((read = in.read()) >= 0 && read != '\n') {
            if (read != '\r') {
                buffer.write(read);
            }
        }
        // This returns null only when EOF comes before any byte. An empty line gives "", and a
        // partial line at EOF is returned as it is.
        return read < 0 && buffer.size() == 0 ? null : buffer.toString(StandardCharsets.UTF_8);
    }

    /** Verteilt einen Byte-Strom zeilenweise an einen Konsumenten. */
    private static final class LineSplitter {
        private final Consumer<String> target;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineSplitter(Consumer<String> target) {
            this.target = target;
        }

        /**
         * Bytes are buffered raw and decoded only at a newline, so UTF-8 characters split across
         * chunks survive.
         */
        void feed(byte[] bytes) {
            if (target == null) {
                return;
            }
            for (byte b : bytes) {
                if (b == '\n') {
                    end();
                } else if (b != '\r') {
                    line.write(b);
                }
            }
        }

        void end() {
            // Empty lines are never passed to the target.
            if (target != null && line.size() > 0) {
                target.accept(line.toString(StandardCharsets.UTF_8));
                line.reset();
            }
        }
    }

    private static Response check(Response response, String what) throws IOException {
        if (!response.ok()) {
            String message = response.text();
            Object body = parseQuietly(message);
            // Docker error bodies are JSON with a "message" field. If that field is missing or the
            // body is not JSON, the raw text is used.
            if (body instanceof Map<?, ?> map && map.get("message") != null) {
                message = String.valueOf(map.get("message"));
            }
            throw new IOException(what + ": Docker antwortet " + response.status() + " – " + message.trim());
        }
        return response;
    }

    /** JSON lesen, defensiv: Nicht-JSON-Antworten → {@code null}. */
    static Object parseQuietly(String json) {
        try {
            return Json.parse(json);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Response response) {
        Object body = parseQuietly(response.text());
        // A non-object body becomes an empty map, so callers' get() returns null and does not
        // throw.
        return body instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------ Endpunkte

    /** Engine-Version & Betriebssystem — auch der schlichte Verbindungstest. */
    String version() throws IOException {
        Map<String, Object> version = object(check(call("GET", "/version", null), "Docker-Version"));
        return version.get("Version") + " (" + version.get("Os") + ")";
    }

    /**
     * Image holen ({@code POST /images/create}). Der Engine streamt JSON-Zeilen;
     * Statusmeldungen ohne Fortschrittsdetails werden als Klartext an
     * {@code progress} gereicht ({@code "<status> <id>"}), Fehler werfen.
     */
    void pull(String fromImage, String tag, String authHeader,
              Consumer<String> progress) throws IOException {
        List<String> errors = new ArrayList<>();
        Consumer<String> sink = line -> {
            Object body = parseQuietly(line);
            if (!(body instanceof Map<?, ?> event)) {
                return;
            }
            if (event.get("error") != null) {
                errors.add(String.valueOf(event.get("error")));
            } else if (progress != null && event.get("status") != null
                    && event.get("progressDetail") instanceof Map<?, ?> detail && detail.isEmpty()) {
                progress.accept(event.get("status") + (event.get("id") == null ? "" : " " + event.get("id")));
            }
        };
        Map<String, String> headers = authHeader == null ? null
                : Map.of("X-Registry-Auth", authHeader);
        check(call("POST", "/images/create?fromImage=" + encode(fromImage) + "&tag=" + encode(tag),
                null, headers, sink), "Image " + fromImage + ":" + tag + " holen");
        // The engine can report a pull failure inside a 2xx stream, so errors collected by the
        // sink are checked after check(). The last reported error is the one thrown.
        if (!errors.isEmpty()) {
            throw new IOException("Image " + fromImage + ":" + tag + " holen: " + errors.get(errors.size() - 1));
        }
    }

    /**
     * Image aus dem Build-Kontext (Tar) bauen ({@code POST /build}) und mit allen
     * {@code tags} versehen. Die {@code version} landet als Label
     * {@code org.opencontainers.image.version} am Image.
     */
    void build(byte[] context, List<String> tags, String version,
               Consumer<String> progress) throws IOException {
        List<String> errors = new ArrayList<>();
        Consumer<String> sink = line -> {
            Object body = parseQuietly(line);
            if (!(body instanceof Map<?, ?> event)) {
                return;
            }
            if (event.get("error") != null) {
                errors.add(String.valueOf(event.get("error")));
            } else if (progress != null && event.get("stream") instanceof String s && !s.isBlank()) {
                progress.accept(s.stripTrailing());
            }
        };
        StringBuilder request = new StringBuilder("/build?rm=1");
        // Labels are passed as a URL-encoded JSON object, and each tag becomes its own t
        // parameter.
        request.append("&labels=").append(encode(Json.write(
                Map.of("org.opencontainers.image.version", version))));
        for (String tag : tags) {
            request.append("&t=").append(encode(tag));
        }
        check(call("POST", request.toString(), context, null, sink), "Image bauen");
        if (!errors.isEmpty()) {
            throw new IOException("Image bauen: " + errors.get(errors.size() - 1));
        }
    }

    /** Image-Inspect: {@code null} bei 404 (lokal nicht vorhanden). */
    Map<String, Object> image(String reference) throws IOException {
        Response response = call("GET", "/images/" + encode(reference) + "/json", null);
        // A 404 is handled before check(). Any other non-2xx status throws.
        return response.status() == 404 ? null
                : object(check(response, "Image " + reference));
    }

    /** Alle Container (auch gestoppte) mit dem angegebenen Label-Filter. */
    List<Map<String, Object>> containers(String labelFilter) throws IOException {
        // The filter JSON has the form {"label":["<filter>"]}, and all=1 includes stopped
        // containers.
        String filters = Json.write(Map.of("label", List.of(labelFilter)));
        Object body = parseQuietly(check(call("GET",
                "/containers/json?all=1&filters=" + encode(filters), null),
                "Container auflisten").text());
        return body instanceof List<?> list ? (List<Map<String, Object>>) list : List.of();
    }

    /** Container anlegen, {@code config} ungeprüft als JSON durchreichen. */
    String create(String name, Map<String, Object> config) throws IOException {
        Map<String, Object> created = object(check(call("POST",
                "/containers/create?name=" + encode(name), config),
                "Container " + name + " anlegen"));
        return String.valueOf(created.get("Id"));
    }

    /** Container starten; bereits laufend (304) ist kein Fehler. */
    void start(String id) throws IOException {
        Response response = call("POST", "/containers/" + encode(id) + "/start", null);
        // 304 means the container was already started.
        if (response.status() != 304) {
            check(response, "Container starten");
        }
    }

    /** Container stoppen; bereits gestoppt (304) oder nicht vorhanden (404) ist kein Fehler. */
    void stop(String id, int timeoutSeconds) throws IOException {
        Response response = call("POST",
                "/containers/" + encode(id) + "/stop?t=" + timeoutSeconds, null);
        if (response.status() != 304 && response.status() != 404) {
            check(response, "Container stoppen");
        }
    }

    /** Container entfernen ({@code force}); ein 404 ist kein Fehler. */
    void remove(String id) throws IOException {
        // force=1 also removes a running container.
        Response response = call("DELETE", "/containers/" + encode(id) + "?force=1", null);
        if (response.status() != 404) {
            check(response, "Container entfernen");
        }
    }

    /** Container-Inspect: {@code null} bei 404 (bereits entfernt). */
    Map<String, Object> inspect(String id) throws IOException {
        Response response = call("GET", "/containers/" + encode(id) + "/json", null);
        return response.status() == 404 ? null
                : object(check(response, "Container " + id));
    }

    /** Volume anlegen, markiert mit dem Label {@code synapse.llm-gateway}. */
    void volume(String name) throws IOException {
        check(call("POST", "/volumes/create",
                Map.of("Name", name, "Labels", Map.of("synapse.llm-gateway", "1"))),
                "Volume " + name + " anlegen");
    }

    /** Letzte Log-Zeilen eines Containers ({@code stdout}+{@code stderr}). */
    String logs(String id, int tail) throws IOException {
        Response response = check(call("GET", "/containers/" + encode(id)
                + "/logs?stdout=1&stderr=1&tail=" + tail, null), "Protokoll des Containers");
        return demultiplex(response.body());
    }

    /**
     * Docker-Multiplex-Strom ({@code 8-Byte-Header} je Frame) zu Klartext
     * zerlegen. TTY-Container liefern raw — die Erkennung hängt am
     * Frame-Typ (höchstens 2) und den drei Null-Bytes danach; alles andere
     * wird unverändert als Text gelesen.
     */
    static String demultiplex(byte[] data) {
        // A multiplexed frame starts with a stream type byte (0 to 2) and three zero bytes. Input
        // shorter than 8 bytes, or with any other start, is returned as plain text.
        if (data.length < 8 || data[0] > 2 || data[1] != 0 || data[2] != 0 || data[3] != 0) {
            return new String(data, StandardCharsets.UTF_8);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset + 8 <= data.length;) {
            // Bytes 4 to 7 hold the payload length, big-endian. For example, header 01 00 00 00 00
            // 00 00 05 followed by "hello" yields "hello". The stream type is dropped, so stdout
            // and stderr appear interleaved in frame order.
            int length = (data[offset + 4] & 0xff) << 24 | (data[offset + 5] & 0xff) << 16
                    | (data[offset + 6] & 0xff) << 8 | (data[offset + 7] & 0xff);
            int start = offset + 8;
            // A last frame that claims more bytes than are present is cut at the end of the data.
            // A trailing remainder shorter than 8 bytes is skipped.
            int end = Math.min(data.length, start + length);
            out.write(data, start, end - start);
            offset = end;
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
