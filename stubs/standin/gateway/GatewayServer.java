// Stand-in for the LLM gateway server that runs inside the Docker container: a small working replacement
// that serves the admin API and the client API /v1 the module speaks to, and keeps its records in the
// data folder (the container's /data volume), which the blue and the green container share: every change is
// read from and written back to the data file under a lock.
package standin.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;

/** The gateway: started with the container's environment, its version, its data folder and the address to listen on. */
public final class GatewayServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	private static final List<String> TABLES = List.of("providers", "models", "gateways", "keys", "rules");
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
			.version(HttpClient.Version.HTTP_1_1).build();
	private static final long SIX_HOURS = 6 * 3600_000L;
	/** One lock per data file for the instances in this process; the file lock keeps other processes out. */
	private static final Map<Path, Object> FILES = new ConcurrentHashMap<>();

	/** A failure with its HTTP status, answered as {"error":{"message":…}}. */
	static final class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A request from its arrival until its answer has ended: cancel stops the upstream call or closes its stream. */
	private static final class Call {
		volatile CompletableFuture<HttpResponse<InputStream>> pending;
		volatile InputStream body;
		volatile boolean canceled;

		void cancel() {
			canceled = true;
			CompletableFuture<HttpResponse<InputStream>> waiting = pending;
			if (waiting != null) {
				waiting.cancel(true);
			}
			InputStream flowing = body;
			if (flowing != null) {
				closeQuietly(flowing);
			}
		}
	}

	/** The records as the data file holds them: table name → records; "requests" holds the request log, "next" the last id given. */
	private static final class Records {
		private final Map<String, Object> data;

		Records(Map<String, Object> data) {
			this.data = data;
			for (String table : TABLES) {
				data.putIfAbsent(table, new ArrayList<>());
			}
			data.putIfAbsent("requests", new ArrayList<>());
			data.putIfAbsent("next", new LinkedHashMap<>());
		}

		@SuppressWarnings("unchecked")
		List<Map<String, Object>> table(String name) {
			return (List<Map<String, Object>>) data.get(name);
		}

		Map<String, Object> find(String table, String id) {
			long wanted;
			try {
				wanted = id(id);
			} catch (NumberFormatException e) {
				throw new Failure(404, "Keine Id: " + id);
			}
			return table(table).stream().filter(r -> id(r.get("id")) == wanted).findFirst()
					.orElseThrow(() -> new Failure(404, "Nicht gefunden: " + table + "/" + id));
		}

		/** Ids count per table, from 1. */
		@SuppressWarnings("unchecked")
		long nextId(String table) {
			Map<String, Object> counters = (Map<String, Object>) data.get("next");
			long next = id(counters.getOrDefault(table, 0)) + 1;
			counters.put(table, next);
			return next;
		}

		/** A request's record; a record already dropped from the log gives a loose one. */
		Map<String, Object> request(long id) {
			return table("requests").stream().filter(r -> id(r.get("id")) == id).findFirst().orElseGet(LinkedHashMap::new);
		}
	}

	private final String adminToken;
	private final String instance;
	private final String version;
	private final Path file;
	private final Path lockFile;
	private final Consumer<String> log;
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "gateway");
		thread.setDaemon(true);
		return thread;
	});
	/** This instance's running requests by id. */
	private final Map<Long, Call> running = new ConcurrentHashMap<>();
	private final Map<String, Integer> busy = new ConcurrentHashMap<>();
	private volatile boolean draining;

	/** Marks its own unfinished requests, then listens; fails without LLM_ADMIN_TOKEN or when the address is taken. */
	public GatewayServer(Map<String, String> env, String version, Path dataFolder, InetSocketAddress address,
			Consumer<String> log) throws IOException {
		this.adminToken = env.getOrDefault("LLM_ADMIN_TOKEN", "");
		if (adminToken.isBlank()) {
			throw new IllegalStateException("LLM_ADMIN_TOKEN fehlt");
		}
		this.instance = env.getOrDefault("LLM_INSTANCE", "gateway");
		this.version = version;
		this.log = log;
		Files.createDirectories(dataFolder);
		this.file = dataFolder.resolve("gateway.json").toAbsolutePath().normalize();
		this.lockFile = file.resolveSibling("gateway.json.lock");
		// Requests that ran when the last instance of this name ended did not finish; the other colour's run on.
		records(true, records -> {
			for (Map<String, Object> request : records.table("requests")) {
				if ("running".equals(request.get("status")) && instance.equals(request.get("instance"))) {
					request.put("status", "error");
					request.put("error", "Gateway beendet");
				}
			}
			return null;
		});
		server = HttpServer.create(address, 0);
		server.setExecutor(threads);
		server.createContext("/", this::handle);
		server.start();
		log.accept("LLM-Gateway " + version + " (" + instance + ") lauscht auf Port " + port());
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Lets running requests finish for up to {@code seconds}, then ends. */
	public void stop(int seconds) {
		draining = true;
		settle(System.currentTimeMillis() + seconds * 1000L);
		running.values().forEach(Call::cancel);
		// Canceled requests record their end before the threads stop.
		settle(System.currentTimeMillis() + 2000);
		server.stop(0);
		threads.shutdownNow();
		log.accept("LLM-Gateway " + instance + " beendet");
	}

	// ---------------------------------------------------------------- HTTP

	private void settle(long deadline) {
		while (!running.isEmpty() && System.currentTimeMillis() < deadline) {
			pause(50);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			try {
				if (path.equals("/health")) {
					send(exchange, 200, Map.of("status", "ok", "version", version));
				} else if (path.startsWith("/admin/")) {
					if (!("Bearer " + adminToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
						throw new Failure(401, "Admin-Schlüssel fehlt oder ist falsch.");
					}
					send(exchange, 200, admin(method, path.substring("/admin/".length()).split("/"),
							query(exchange), body(exchange)));
				} else if (path.startsWith("/v1/")) {
					client(exchange, method, path);
				} else {
					throw new Failure(404, "Unbekannter Pfad: " + path);
				}
			} catch (Failure failure) {
				send(exchange, failure.status, error(failure.getMessage()));
			} catch (RuntimeException e) {
				send(exchange, 400, error(String.valueOf(e.getMessage())));
			}
		}
	}

	private static Map<String, Object> error(String message) {
		return Map.of("error", Map.of("message", message, "type", "gateway_error"));
	}

	private static void send(HttpExchange exchange, int status, Object body) throws IOException {
		byte[] bytes = GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}

	private static Map<String, String> query(HttpExchange exchange) {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> body(HttpExchange exchange) throws IOException {
		String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Object parsed = text.isBlank() ? null : GSON.fromJson(text, Object.class);
		if (parsed != null && !(parsed instanceof Map)) {
			throw new Failure(400, "Der Body ist kein JSON-Objekt.");
		}
		return parsed == null ? new LinkedHashMap<>() : (Map<String, Object>) parsed;
	}

	// ---------------------------------------------------------------- records

	private static long id(Object value) {
		return value instanceof Number number ? number.longValue() : (long) Double.parseDouble(String.valueOf(value));
	}

	/**
	 * Runs {@code work} on the records read from the data file, under the file's lock, and writes them back when
	 * {@code write} and the work did not fail. Never nested: the file lock is not reentrant.
	 */
	@SuppressWarnings("unchecked")
	private <T> T records(boolean write, Function<Records, T> work) {
		synchronized (FILES.computeIfAbsent(file, f -> new Object())) {
			try (FileChannel channel = FileChannel.open(lockFile, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
					FileLock lock = channel.lock()) {
				Records records = new Records(Files.exists(file)
						? GSON.fromJson(Files.readString(file), LinkedHashMap.class) : new LinkedHashMap<>());
				T result = work.apply(records);
				if (write) {
					Path temp = file.resolveSibling("gateway.json.tmp");
					Files.writeString(temp, GSON.toJson(records.data));
					Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
				}
				return result;
			} catch (IOException e) {
				log.accept("Daten nicht gelesen oder gespeichert: " + message(e));
				throw new Failure(500, "Daten nicht gelesen oder gespeichert: " + message(e));
			}
		}
	}

	/** What the admin API shows of a record: a provider's key never, its state always. */
	private Map<String, Object> view(String table, Map<String, Object> record) {
		Map<String, Object> shown = new LinkedHashMap<>(record);
		if (table.equals("providers")) {
			shown.remove("apiKey");
			shown.put("hasApiKey", record.get("apiKey") != null && !String.valueOf(record.get("apiKey")).isEmpty());
			shown.put("running", busy.getOrDefault(String.valueOf(id(record.get("id"))), 0));
			shown.put("waiting", 0);
		}
		if (table.equals("keys")) {
			shown.remove("hash");
		}
		return shown;
	}

	private static Map<String, Object> defaults(String table) {
		Map<String, Object> record = new LinkedHashMap<>();
		record.put("enabled", true);
		switch (table) {
			case "providers" -> {
				record.put("currency", "EUR");
				record.put("timeoutSeconds", 1800);
				record.put("maxConcurrency", 0);
				record.put("available", false);
				record.put("lastCheckError", null);
			}
			case "models" -> record.put("source", "manual");
			case "gateways" -> {
				record.put("strategy", "weighted");
				record.put("modelMode", "request");
				record.put("maxAttempts", 3);
				record.put("failover", true);
				record.put("targets", List.of());
			}
			case "keys" -> record.put("lastUsedAt", null);
			case "rules" -> {
				record.put("sort", 100);
				record.put("phase", "pre");
				record.put("hitCount", 0);
			}
			default -> {
			}
		}
		return record;
	}

	private static String required(Map<String, Object> body, String field) {
		Object value = body.get(field);
		if (value == null || String.valueOf(value).isBlank()) {
			throw new Failure(400, field + " fehlt.");
		}
		return String.valueOf(value);
	}

	private static void check(Records records, String table, Map<String, Object> record) {
		switch (table) {
			case "providers" -> {
				required(record, "name");
				if (!required(record, "baseUrl").matches("(?i)https?://.+")) {
					throw new Failure(400, "baseUrl beginnt mit http:// oder https://.");
				}
			}
			case "models" -> {
				records.find("providers", String.valueOf(id(required(record, "providerId"))));
				required(record, "modelId");
			}
			default -> required(record, "name");
		}
	}

	// ---------------------------------------------------------------- admin API

	private Object admin(String method, String[] path, Map<String, String> query, Map<String, Object> body) {
		// Provider test and model fetch call the provider outside the records' lock.
		if (path.length == 3 && path[0].equals("providers") && method.equals("POST")
				&& (path[2].equals("test") || path[2].equals("fetch-models"))) {
			Map<String, Object> provider = records(false, records -> records.find("providers", path[1]));
			return path[2].equals("test") ? test(provider) : fetchModels(provider);
		}
		// Status and drain concern this instance alone and need no records.
		switch (method + " " + String.join("/", path)) {
			case "GET status" -> {
				return Map.of("active", running.size(), "draining", draining, "version", version, "instance", instance);
			}
			case "POST drain" -> {
				draining = Boolean.TRUE.equals(body.get("on"));
				log.accept(draining ? "Beende mich: laufende Anfragen dürfen zu Ende laufen" : "Nehme wieder Anfragen an");
				return Map.of("draining", draining);
			}
			default -> {
				return records(!method.equals("GET"), records -> admin(records, method, path, query, body));
			}
		}
	}

	private Object admin(Records records, String method, String[] path, Map<String, String> query, Map<String, Object> body) {
		String table = path[0];
		String call = method + " " + path.length;
		if (TABLES.contains(table)) {
			if (path.length == 1 && method.equals("GET")) {
				List<Map<String, Object>> list = new ArrayList<>(records.table(table));
				if (table.equals("rules")) {
					list.sort(Comparator.comparingDouble(r -> ((Number) r.getOrDefault("sort", 0)).doubleValue()));
				}
				return list.stream().map(r -> view(table, r)).toList();
			}
			if (path.length == 1 && method.equals("POST")) {
				Map<String, Object> record = defaults(table);
				record.putAll(body);
				check(records, table, record);
				record.put("id", records.nextId(table));
				record.put("createdAt", System.currentTimeMillis());
				String token = table.equals("keys") ? issue(record) : null;
				records.table(table).add(record);
				return withToken(view(table, record), token);
			}
			if (path.length == 2) {
				Map<String, Object> record = records.find(table, path[1]);
				switch (method) {
					case "GET" -> {
						return view(table, record);
					}
					case "PUT" -> {
						Map<String, Object> changed = new LinkedHashMap<>(record);
						body.remove("id");
						body.remove("hash");
						body.remove("keyPrefix");
						changed.putAll(body);
						check(records, table, changed);
						record.putAll(changed);
						return view(table, record);
					}
					case "DELETE" -> {
						records.table(table).remove(record);
						return Map.of("deleted", id(record.get("id")));
					}
					default -> {
					}
				}
			}
			if (path.length == 3 && method.equals("POST") && table.equals("keys") && path[2].equals("rotate")) {
				Map<String, Object> key = records.find("keys", path[1]);
				String token = issue(key);
				return withToken(view("keys", key), token);
			}
			if (path.length == 3 && table.equals("providers") && method.equals("GET") && path[2].equals("models")) {
				Map<String, Object> provider = records.find("providers", path[1]);
				return records.table("models").stream().filter(m -> id(m.get("providerId")) == id(provider.get("id"))).toList();
			}
		}
		switch (table + " " + call) {
			case "requests GET 1" -> {
				return requests(records, query);
			}
			case "requests GET 2" -> {
				return records.find("requests", path[1]);
			}
			case "requests POST 2" -> {
				if (path[1].equals("cancel-running")) {
					List<Long> ids = List.copyOf(running.keySet());
					ids.forEach(this::cancel);
					return Map.of("canceled", ids.size());
				}
			}
			case "requests POST 3" -> {
				if (path[2].equals("cancel")) {
					Map<String, Object> request = records.find("requests", path[1]);
					return Map.of("canceled", cancel(id(request.get("id"))));
				}
			}
			case "stats GET 1" -> {
				return stats(records, query.containsKey("all"));
			}
			default -> {
			}
		}
		throw new Failure(404, "Unbekannt: " + method + " /admin/" + String.join("/", path));
	}

	private static Map<String, Object> withToken(Map<String, Object> record, String token) {
		if (token != null) {
			record.put("token", token);
		}
		return record;
	}

	/** A fresh token for a key: only its first characters and its hash are kept. */
	private static String issue(Map<String, Object> key) {
		byte[] random = new byte[24];
		new SecureRandom().nextBytes(random);
		String token = "sk-gw-" + HexFormat.of().formatHex(random);
		key.put("keyPrefix", token.substring(0, 10));
		key.put("hash", hash(token));
		return token;
	}

	private static String hash(String token) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The provider's model list ({@code GET baseUrl/models}); the ids it names. */
	@SuppressWarnings("unchecked")
	private static List<String> providerModels(Map<String, Object> provider) throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(provider.get("baseUrl") + "/models"))
				.timeout(Duration.ofSeconds(30)).GET();
		if (provider.get("apiKey") != null) {
			request.header("Authorization", "Bearer " + provider.get("apiKey"));
		}
		HttpResponse<String> response = HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
		if (response.statusCode() / 100 != 2) {
			throw new IOException("HTTP " + response.statusCode() + " " + response.body().trim());
		}
		Object body = GSON.fromJson(response.body(), Object.class);
		Object list = body instanceof Map<?, ?> map ? map.get("data") : body;
		List<String> ids = new ArrayList<>();
		if (list instanceof List<?> entries) {
			for (Object entry : entries) {
				ids.add(String.valueOf(entry instanceof Map<?, ?> model ? model.get("id") : entry));
			}
		}
		return ids;
	}

	private Map<String, Object> test(Map<String, Object> provider) {
		int models = 0;
		String error = null;
		try {
			models = providerModels(provider).size();
		} catch (Exception e) {
			error = message(e);
		}
		String problem = error;
		records(true, records -> {
			Map<String, Object> stored = records.find("providers", String.valueOf(id(provider.get("id"))));
			stored.put("available", problem == null);
			stored.put("lastCheckError", problem);
			return null;
		});
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("reachable", problem == null);
		result.put("models", models);
		result.put("error", problem);
		return result;
	}

	private Map<String, Object> fetchModels(Map<String, Object> provider) {
		List<String> found;
		try {
			found = providerModels(provider);
		} catch (Exception e) {
			throw new Failure(502, "Provider nicht erreichbar: " + message(e));
		}
		return records(true, records -> {
			int added = 0;
			for (String modelId : found) {
				boolean known = records.table("models").stream().anyMatch(m -> id(m.get("providerId")) == id(provider.get("id"))
						&& modelId.equals(m.get("modelId")));
				if (!known) {
					Map<String, Object> model = defaults("models");
					model.put("id", records.nextId("models"));
					model.put("providerId", id(provider.get("id")));
					model.put("modelId", modelId);
					model.put("label", "");
					model.put("inputMicrosPerMtok", 0);
					model.put("outputMicrosPerMtok", 0);
					model.put("contextWindow", null);
					model.put("source", "fetched");
					records.table("models").add(model);
					added++;
				}
			}
			return Map.of("found", found.size(), "added", added);
		});
	}

	private static List<Map<String, Object>> requests(Records records, Map<String, String> query) {
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
		String q = query.getOrDefault("q", "").toLowerCase();
		String status = query.getOrDefault("status", "");
		List<Map<String, Object>> all = new ArrayList<>(records.table("requests"));
		java.util.Collections.reverse(all);
		return all.stream()
				.filter(r -> status.isEmpty() || status.equals(r.get("status")))
				.filter(r -> q.isEmpty() || List.of("requested_model", "effective_model", "app", "provider", "error").stream()
						.anyMatch(f -> r.get(f) != null && String.valueOf(r.get(f)).toLowerCase().contains(q)))
				.limit(limit).toList();
	}

	private static Map<String, Object> stats(Records records, boolean all) {
		long since = all ? 0 : System.currentTimeMillis() - SIX_HOURS;
		List<Map<String, Object>> list = records.table("requests").stream()
				.filter(r -> ((Number) r.get("received_at")).longValue() >= since).toList();
		double totalMs = list.stream().mapToDouble(r -> number(r.get("total_ms"))).sum();
		Map<String, Object> stats = new LinkedHashMap<>();
		stats.put("requests", list.size());
		stats.put("errors", list.stream().filter(r -> "error".equals(r.get("status"))).count());
		stats.put("avg_total_ms", list.isEmpty() ? 0 : totalMs / list.size());
		stats.put("total_tokens", (long) list.stream().mapToDouble(r -> number(r.get("total_tokens"))).sum());
		return stats;
	}

	private static double number(Object value) {
		return value instanceof Number n ? n.doubleValue() : 0;
	}

	private boolean cancel(long id) {
		Call call = running.get(id);
		if (call == null) {
			return false;
		}
		call.cancel();
		return true;
	}

	private static String message(Throwable e) {
		return e.getMessage() == null ? e.toString() : e.getMessage();
	}

	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException ignored) {
			// schon zu
		}
	}

	private static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------- client API

	private void key(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
		String hash = hash(token);
		records(true, records -> {
			Map<String, Object> key = records.table("keys").stream().filter(k -> hash.equals(k.get("hash"))).findFirst()
					.orElseThrow(() -> new Failure(401, "Unbekannter Schlüssel."));
			if (Boolean.FALSE.equals(key.get("enabled"))) {
				throw new Failure(401, "Der Schlüssel ist abgeschaltet.");
			}
			if (key.get("expiresAt") instanceof Number expires && expires.longValue() < System.currentTimeMillis()) {
				throw new Failure(401, "Der Schlüssel ist abgelaufen.");
			}
			key.put("lastUsedAt", System.currentTimeMillis());
			return null;
		});
	}

	private void client(HttpExchange exchange, String method, String path) throws IOException {
		key(exchange);
		if (method.equals("GET") && path.equals("/v1/models")) {
			List<Map<String, Object>> models = new ArrayList<>();
			records(false, records -> {
				records.table("models").stream().filter(m -> !Boolean.FALSE.equals(m.get("enabled")))
						.forEach(m -> models.add(Map.of("id", m.get("modelId"), "object", "model", "owned_by",
								String.valueOf(records.find("providers", String.valueOf(id(m.get("providerId")))).get("name")))));
				records.table("gateways").stream().filter(g -> !Boolean.FALSE.equals(g.get("enabled")))
						.forEach(g -> models.add(Map.of("id", g.get("name"), "object", "model", "owned_by", "gateway")));
				return null;
			});
			send(exchange, 200, Map.of("object", "list", "data", models));
		} else if (method.equals("POST") && path.equals("/v1/chat/completions")) {
			chat(exchange);
		} else {
			throw new Failure(404, "Unbekannt: " + method + " " + path);
		}
	}

	/** The provider and model a request goes to: a model row with that id, else the first enabled target of the gateway of that name. */
	@SuppressWarnings("unchecked")
	private static Object[] route(Records records, String model) {
		for (Map<String, Object> row : records.table("models")) {
			if (model.equals(row.get("modelId")) && !Boolean.FALSE.equals(row.get("enabled"))) {
				return new Object[] {records.find("providers", String.valueOf(id(row.get("providerId")))), model, row};
			}
		}
		for (Map<String, Object> gateway : records.table("gateways")) {
			if (model.equals(gateway.get("name")) && !Boolean.FALSE.equals(gateway.get("enabled"))) {
				List<Map<String, Object>> targets = new ArrayList<>((List<Map<String, Object>>) gateway.get("targets"));
				targets.sort(Comparator.comparingDouble(t -> number(t.get("sort"))));
				for (Map<String, Object> target : targets) {
					if (!Boolean.FALSE.equals(target.get("enabled"))) {
						Map<String, Object> provider = records.find("providers", String.valueOf(id(target.get("providerId"))));
						String effective = String.valueOf(target.getOrDefault("modelId", ""));
						effective = effective.isEmpty() ? model : effective;
						String chosen = effective;
						Map<String, Object> row = records.table("models").stream().filter(m -> chosen.equals(m.get("modelId"))
								&& id(m.get("providerId")) == id(provider.get("id"))).findFirst().orElse(null);
						return new Object[] {provider, effective, row};
					}
				}
				throw new Failure(503, "Gateway " + model + " hat kein aktives Ziel.");
			}
		}
		throw new Failure(404, "Unbekanntes Modell: " + model);
	}

	@SuppressWarnings("unchecked")
	private void chat(HttpExchange exchange) throws IOException {
		long started = System.currentTimeMillis();
		Map<String, Object> body = body(exchange);
		String model = required(body, "model");
		String app = exchange.getRequestHeaders().getFirst("User-Agent");
		long id = records(true, records -> {
			Map<String, Object> record = new LinkedHashMap<>();
			record.put("id", records.nextId("requests"));
			record.put("status", "running");
			record.put("app", app);
			record.put("requested_model", model);
			record.put("effective_model", null);
			record.put("provider", null);
			record.put("total_tokens", null);
			record.put("cost_micros", null);
			record.put("currency", null);
			record.put("total_ms", null);
			record.put("received_at", started);
			record.put("error", null);
			record.put("instance", instance);
			records.table("requests").add(record);
			if (records.table("requests").size() > 10_000) {
				records.table("requests").remove(0);
			}
			return id(record.get("id"));
		});
		// The request runs from here on: status, drain and cancel see it while it waits for the provider.
		Call call = new Call();
		running.put(id, call);
		String providerId = null;
		try {
			// The route is found and noted in the request's record in one pass over the data file.
			Object[] route = records(true, records -> {
				Object[] chosen = route(records, model);
				Map<String, Object> record = records.request(id);
				record.put("effective_model", chosen[1]);
				record.put("provider", ((Map<String, Object>) chosen[0]).get("name"));
				record.put("currency", ((Map<String, Object>) chosen[0]).getOrDefault("currency", "EUR"));
				return chosen;
			});
			Map<String, Object> provider = (Map<String, Object>) route[0];
			Map<String, Object> modelRow = (Map<String, Object>) route[2];
			providerId = String.valueOf(id(provider.get("id")));
			busy.merge(providerId, 1, Integer::sum);
			body.put("model", route[1]);
			HttpRequest.Builder upstream = HttpRequest.newBuilder(URI.create(provider.get("baseUrl") + "/chat/completions"))
					.timeout(Duration.ofSeconds((long) number(provider.getOrDefault("timeoutSeconds", 1800))))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
			if (provider.get("apiKey") != null) {
				upstream.header("Authorization", "Bearer " + provider.get("apiKey"));
			}
			call.pending = HTTP.sendAsync(upstream.build(), HttpResponse.BodyHandlers.ofInputStream());
			if (call.canceled) {
				call.pending.cancel(true);
			}
			HttpResponse<InputStream> response = answer(call.pending);
			call.body = response.body();
			if (call.canceled) {
				closeQuietly(call.body);
			}
			exchange.getResponseHeaders().set("Content-Type",
					response.headers().firstValue("Content-Type").orElse("application/json"));
			exchange.sendResponseHeaders(response.statusCode(), 0);
			ByteArrayOutputStream copy = new ByteArrayOutputStream();
			try (InputStream in = response.body(); OutputStream out = exchange.getResponseBody()) {
				byte[] buffer = new byte[8192];
				for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
					out.write(buffer, 0, read);
					out.flush();
					if (copy.size() < 4_000_000) {
						copy.write(buffer, 0, read);
					}
				}
			}
			finish(id, response.statusCode() / 100 == 2 ? "done" : "error",
					response.statusCode() / 100 == 2 ? null : "Provider antwortet " + response.statusCode(), started,
					usage(copy.toString(StandardCharsets.UTF_8), modelRow));
		} catch (Failure failure) {
			finish(id, "error", failure.getMessage(), started, Map.of());
			throw failure;
		} catch (IOException e) {
			boolean stopped = call.canceled;
			finish(id, stopped ? "canceled" : "error", stopped ? "abgebrochen" : message(e), started, Map.of());
			if (exchange.getResponseCode() == -1) {
				throw stopped ? new Failure(503, "Die Anfrage wurde abgebrochen.") : new Failure(502, "Provider nicht erreichbar: " + message(e));
			}
		} finally {
			running.remove(id);
			if (providerId != null) {
				busy.merge(providerId, -1, Integer::sum);
			}
		}
	}

	/** Waits for the provider's answer to begin; a canceled call ends as an IOException too. */
	private static HttpResponse<InputStream> answer(CompletableFuture<HttpResponse<InputStream>> pending) throws IOException {
		try {
			return pending.get();
		} catch (CancellationException e) {
			throw new IOException("abgebrochen");
		} catch (ExecutionException e) {
			throw e.getCause() instanceof IOException io ? io : new IOException(message(e.getCause()));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			pending.cancel(true);
			throw new IOException("unterbrochen");
		}
	}

	/** Tokens and cost from the usage in the answer, a streamed one's last usage included. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> usage(String answer, Map<String, Object> model) {
		Map<String, Object> usage = null;
		for (String line : answer.split("\n")) {
			String json = line.startsWith("data:") ? line.substring(5).trim() : line.trim();
			if (!json.startsWith("{")) {
				continue;
			}
			try {
				Object parsed = GSON.fromJson(json, Object.class);
				if (parsed instanceof Map<?, ?> map && map.get("usage") instanceof Map<?, ?> found) {
					usage = (Map<String, Object>) found;
				}
			} catch (RuntimeException notJson) {
				// eine Zeile ohne JSON
			}
		}
		if (usage == null && answer.trim().startsWith("{")) {
			try {
				Object parsed = GSON.fromJson(answer, Object.class);
				if (parsed instanceof Map<?, ?> map && map.get("usage") instanceof Map<?, ?> found) {
					usage = (Map<String, Object>) found;
				}
			} catch (RuntimeException notJson) {
				// keine Angabe
			}
		}
		Map<String, Object> costs = new LinkedHashMap<>();
		if (usage == null) {
			return costs;
		}
		double in = number(usage.get("prompt_tokens"));
		double out = number(usage.get("completion_tokens"));
		double total = usage.get("total_tokens") instanceof Number t ? t.doubleValue() : in + out;
		costs.put("total_tokens", (long) total);
		if (model != null) {
			costs.put("cost_micros", Math.round((in * number(model.get("inputMicrosPerMtok"))
					+ out * number(model.get("outputMicrosPerMtok"))) / 1_000_000));
		}
		return costs;
	}

	private void finish(long id, String status, String error, long started, Map<String, Object> costs) {
		Map<String, Object> record = records(true, records -> {
			Map<String, Object> ended = records.request(id);
			ended.putAll(costs);
			ended.put("status", status);
			ended.put("error", error);
			ended.put("total_ms", System.currentTimeMillis() - started);
			return new LinkedHashMap<>(ended);
		});
		log.accept("Anfrage " + id + " " + record.get("requested_model") + " → "
				+ record.get("provider") + ": " + status + (error == null ? "" : " (" + error + ")")
				+ " in " + record.get("total_ms") + " ms");
	}
}
