// Stand-in for the JSD toolkit's transport types of the Synapse host.
package de.dn.jsd.api.transport;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The answer to an {@link HttpRequest}: status, type, headers and a body that is written whole or as it comes. */
public final class HttpResult {

	/** Writes the body; a streaming body flushes what should reach the client at once. */
	@FunctionalInterface
	public interface Body {
		void write(OutputStream out) throws IOException;
	}

	private final int status;
	private final String contentType;
	private final Body body;
	private final boolean streaming;
	private final Map<String, String> headers = new LinkedHashMap<>();

	private HttpResult(int status, String contentType, Body body, boolean streaming) {
		this.status = status;
		this.contentType = contentType;
		this.body = body;
		this.streaming = streaming;
	}

	public static HttpResult of(int status, String contentType, byte[] content) {
		return new HttpResult(status, contentType, out -> out.write(content), false);
	}

	public static HttpResult text(int status, String text) {
		return of(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	public static HttpResult streaming(int status, String contentType, Body body) {
		return new HttpResult(status, contentType, body, true);
	}

	public HttpResult withHeader(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public int status() {
		return status;
	}

	public String contentType() {
		return contentType;
	}

	public Map<String, String> headers() {
		return headers;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public Body body() {
		return body;
	}
}
