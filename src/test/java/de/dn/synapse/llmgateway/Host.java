package de.dn.synapse.llmgateway;

import com.sun.net.httpserver.HttpServer;

import de.dn.synapse.Synapse;

import standin.docker.DockerEngine;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/** The module as users meet it: the Docker stand-in on a unix socket, the host stand-in loading the module, a fake LLM provider. */
final class Host implements AutoCloseable {

	static final HttpClient HTTP = HttpClient.newHttpClient();

	final Path dir;
	final DockerEngine docker;
	final String user;
	Synapse synapse;
	final List<String> console = new CopyOnWriteArrayList<>();
	final List<String> engineLog = new CopyOnWriteArrayList<>();
	final int port = freePort();

	/** Starts Docker and the host as {@code user}, with the given settings already in the registry. */
	Host(Path dir, String user, Map<String, String> settings) throws IOException {
		this.dir = dir;
		this.user = user;
		docker = new DockerEngine("unix://" + dir.resolve("docker.sock"), dir.resolve("state"), dir.resolve("registry"),
				engineLog::add);
		Properties registry = new Properties();
		registry.setProperty("system/llm-gateway/docker/endpoint", "unix://" + dir.resolve("docker.sock"));
		registry.setProperty("system/llm-gateway/port", String.valueOf(port));
		registry.setProperty("system/llm-gateway/drainSeconds", "5");
		settings.forEach((name, value) -> registry.setProperty("system/" + name, value));
		try (OutputStream out = Files.newOutputStream(dir.resolve("registry.properties"))) {
			registry.store(out, null);
		}
		synapse = new Synapse(dir.resolve("registry.properties"), 0, user, console::add);
	}

	/** Ends the host and starts it again on its registry, as after a restart of Synapse; Docker runs on. */
	void restart() throws IOException {
		synapse.stop();
		synapse = new Synapse(dir.resolve("registry.properties"), 0, user, console::add);
	}

	/** Types one line into the host's shell; what it printed meanwhile. */
	String run(String line) {
		int from = console.size();
		synapse.execute(line);
		return String.join("\n", console.subList(from, console.size()));
	}

	static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	static HttpResponse<String> send(String url, String token, String body) throws IOException, InterruptedException {
		return send(url, token, body, HttpResponse.BodyHandlers.ofString());
	}

	static <T> HttpResponse<T> send(String url, String token, String body, HttpResponse.BodyHandler<T> handler)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("User-Agent", "TestApp/1");
		if (token != null) {
			request.header("Authorization", "Bearer " + token);
		}
		return HTTP.send((body == null ? request.GET() : request.POST(HttpRequest.BodyPublishers.ofString(body))).build(), handler);
	}

	/** A small OpenAI-like provider: lists m1, m2, slow; answers chats with the model and key it got, "slow" only after 20 s. */
	static HttpServer provider() throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
		server.createContext("/v1/models", exchange -> reply(exchange, "{\"data\":[{\"id\":\"m1\"},{\"id\":\"m2\"},{\"id\":\"slow\"}]}"));
		server.createContext("/v1/chat/completions", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			String model = body.replaceAll(".*\"model\":\"([^\"]*)\".*", "$1");
			String usage = "\"usage\":{\"prompt_tokens\":1000,\"completion_tokens\":500,\"total_tokens\":1500}";
			if (body.contains("\"stream\":true")) {
				exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
				exchange.sendResponseHeaders(200, 0);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(("data: {\"model\":\"" + model + "\",\"n\":1}\n\n").getBytes(StandardCharsets.UTF_8));
					out.flush();
					sleep(model.equals("slow") ? 20_000 : 100);
					out.write(("data: {" + usage + "}\n\ndata: [DONE]\n\n").getBytes(StandardCharsets.UTF_8));
				} catch (IOException gone) {
					// the gateway gave up the request
				}
			} else {
				sleep(model.equals("slow") ? 20_000 : 0);
				reply(exchange, "{\"model\":\"" + model + "\",\"auth\":\"" + exchange.getRequestHeaders().getFirst("Authorization")
						+ "\"," + usage + "}");
			}
		});
		server.start();
		return server;
	}

	private static void reply(com.sun.net.httpserver.HttpExchange exchange, String json) throws IOException {
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void close() throws Exception {
		synapse.stop();
		docker.close();
	}
}
