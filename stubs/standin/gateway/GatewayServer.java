// Stand-in for the LLM gateway server that runs inside the Docker container: a small working replacement
// that serves the admin API and the client API /v1 the module speaks to, and keeps its records in the
// data folder (the container's /data volume).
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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/** The gateway: started with the container's environment, its version, its data folder and the address to listen on. */
public final class GatewayServer {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
			.setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
	private static final List<String> TABLES = List.of("providers", "models", "gateways", "keys", "rules");
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10))
			.version(HttpClient.Version.HTTP_1_1).build();
	private static final long SIX_HOURS = 6 * 3600_000L;

	/** A failure with its HTTP status, answered as {"error":{"message":…}}. */
	static final class Failure extends RuntimeException {
		final int status;

		Failure(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final String adminToken;
	private final String instance;
	private final String version;
	private final Path file;
	private final Consumer<String> log;
	private final HttpServer server;
	private final ExecutorService threads = Executors.newCachedThreadPool(r -> {
		Thread thread = new Thread(r, "gateway");
		thread.setDaemon(true);
		return thread;
	});
	/** Table name → records; "requests" holds the request log, "next" the last id given. */
	private final Map<String, Object> data;
	/** Running requests: id → the upstream stream that cancel closes. */
	private final Map<Long, InputStream> running = new ConcurrentHashMap<>();
	private final Map<Long, Boolean> canceled = new ConcurrentHashMap<>();
	private final Map<String, Integer> busy = new ConcurrentHashMap<>();
	private volatile boolean draining;

	/** Reads the records, then listens; fails without LLM_ADMIN_TOKEN or when the address is taken. */
	@SuppressWarnings("unchecked")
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
		this.file = dataFolder.resolve("gateway.json");
		this.data = Files.exists(file) ? GSON.fromJson(Files.readString(file), LinkedHashMap.class) : new LinkedHashMap<>();
		for (String table : TABLES) {
			data.putIfAbsent(table, new ArrayList<>());
		}
		data.putIfAbsent("requests", new ArrayList<>());
		data.putIfAbsent("next", new LinkedHashMap<>());
		// Requests that ran when the last instance ended did not finish.
		for (Map<String, Object> request : table("requests")) {
			if ("running".equals(request.get("status"))) {
				request.put("status", "error");
				request.put("error", "Gateway beendet");
			}
		}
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
		long deadline = System.currentTimeMillis() + seconds * 1000L;
		while (!running.isEmpty() && System.currentTimeMillis() < deadline) {
			pause(100);
		}
		running.values().forEach(GatewayServer::closeQuietly);
		server.stop(0);
		threads.shutdownNow();
		log.accept("LLM-Gateway " + instance + " beendet");
	}

	// ---------------------------------------------------------------- HTTP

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

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> table(String name) {
		return (List<Map<String, Object>>) data.get(name);
	}

	private static long id(Object value) {
		return value instanceof Number number ? number.longValue() : (long) Double.parseDouble(String.valueOf(value));
	}

	private Map<String, Object> find(String table, String id) {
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
	private long nextId(String table) {
		Map<String, Object> counters = (Map<String, Object>) data.get("next");
		long next = id(counters.getOrDefault(table, 0)) + 1;
		counters.put(table, next);
		return next;
	}

	private void save() {
		try {
			Path temp = file.resolveSibling("gateway.json.tmp");
			Files.writeString(temp, GSON.toJson(data));
			Files.move(temp, file, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			log.accept("Daten nicht gespeichert: " + e.getMessage());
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

	private void check(String table, Map<String, Object> record) {
		switch (table) {
			case "providers" -> {
				required(record, "name");
				if (!required(record, "baseUrl").matches("(?i)https?://.+")) {
					throw new Failure(400, "baseUrl beginnt mit http:// oder https://.");
				}
			}
			case "models" -> {
				find("providers", String.valueOf(id(required(record, "providerId"))));
				required(record, "modelId");
			}
			default -> required(record, "name");
		}
	}

	// ---------------------------------------------------------------- admin API

	private synchronized Object admin(String method, String[] path, Map<String, String> query, Map<String, Object> body) {
		String table = path[0];
		String call = method + " " + path.length;
		if (TABLES.contains(table)) {
			if (path.length == 1 && method.equals("GET")) {
				List<Map<String, Object>> list = new ArrayList<>(table(table));
				if (table.equals("rules")) {
					list.sort(Comparator.comparingDouble(r -> ((Number) r.getOrDefault("sort", 0)).doubleValue()));
				}
				return list.stream().map(r -> view(table, r)).toList();
			}
			if (path.length == 1 && method.equals("POST")) {
				Map<String, Object> record = defaults(table);
				record.putAll(body);
				check(table, record);
				record.put("id", nextId(table));
				record.put("createdAt", System.currentTimeMillis());
				String token = table.equals("keys") ? issue(record) : null;
				table(table).add(record);
				save();
				return withToken(view(table, record), token);
			}
			if (path.length == 2) {
				Map<String, Object> record = find(table, path[1]);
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
						check(table, changed);
						record.putAll(changed);
						save();
						return view(table, record);
					}
					case "DELETE" -> {
						table(table).remove(record);
						save();
						return Map.of("deleted", id(record.get("id")));
					}
					default -> {
					}
				}
			}
			if (path.length == 3 && method.equals("POST") && table.equals("keys") && path[2].equals("rotate")) {
				Map<String, Object> key = find("keys", path[1]);
				String token = issue(key);
				save();
				return withToken(view("keys", key), token);
			}
			if (path.length == 3 && table.equals("providers")) {
				Map<String, Object> provider = find("providers", path[1]);
				switch (method + " " + path[2]) {
					case "POST test" -> {
						return test(provider);
					}
					case "POST fetch-models" -> {
						return fetchModels(provider);
					}
					case "GET models" -> {
						return table("models").stream().filter(m -> id(m.get("providerId")) == id(provider.get("id")))
								.toList();
					}
					default -> {
					}
				}
			}
		}
		switch (table + " " + call) {
			case "requests GET 1" -> {
				return requests(query);
			}
			case "requests GET 2" -> {
				return find("requests", path[1]);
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
					Map<String, Object> request = find("requests", path[1]);
					return Map.of("canceled", cancel(id(request.get("id"))));
				}
			}
			case "stats GET 1" -> {
				return stats(query.containsKey("all"));
			}
			case "status GET 1" -> {
				return Map.of("active", running.size(), "draining", draining, "version", version, "instance", instance);
			}
			case "drain POST 1" -> {
				draining = Boolean.TRUE.equals(body.get("on"));
				log.accept(draining ? "Beende mich: laufende Anfragen dürfen zu Ende laufen" : "Nehme wieder Anfragen an");
				return Map.of("draining", draining);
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
		Map<String, Object> result = new LinkedHashMap<>();
		try {
			List<String> models = providerModels(provider);
			provider.put("available", true);
			provider.put("lastCheckError", null);
			result.put("reachable", true);
			result.put("models", models.size());
			result.put("error", null);
		} catch (Exception e) {
			String message = message(e);
			provider.put("available", false);
			provider.put("lastCheckError", message);
			result.put("reachable", false);
			result.put("models", 0);
			result.put("error", message);
		}
		save();
		return result;
	}

	private Map<String, Object> fetchModels(Map<String, Object> provider) {
		List<String> found;
		try {
			found = providerModels(provider);
		} catch (Exception e) {
			throw new Failure(502, "Provider nicht erreichbar: " + message(e));
		}
		int added = 0;
		for (String modelId : found) {
			boolean known = table("models").stream().anyMatch(m -> id(m.get("providerId")) == id(provider.get("id"))
					&& modelId.equals(m.get("modelId")));
			if (!known) {
				Map<String, Object> model = defaults("models");
				model.put("id", nextId("models"));
				model.put("providerId", id(provider.get("id")));
				model.put("modelId", modelId);
				model.put("label", "");
				model.put("inputMicrosPerMtok", 0);
				model.put("outputMicrosPerMtok", 0);
				model.put("contextWindow", null);
				model.put("source", "fetched");
				table("models").add(model);
				added++;
			}
		}
		save();
		return Map.of("found", found.size(), "added", added);
	}

	private List<Map<String, Object>> requests(Map<String, String> query) {
		int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 100;
		String q = query.getOrDefault("q", "").toLowerCase();
		String status = query.getOrDefault("status", "");
		List<Map<String, Object>> all = new ArrayList<>(table("requests"));
		java.util.Collections.reverse(all);
		return all.stream()
				.filter(r -> status.isEmpty() || status.equals(r.get("status")))
				.filter(r -> q.isEmpty() || List.of("requested_model", "effective_model", "app", "provider", "error").stream()
						.anyMatch(f -> r.get(f) != null && String.valueOf(r.get(f)).toLowerCase().contains(q)))
				.limit(limit).toList();
	}

	private Map<String, Object> stats(boolean all) {
		long since = all ? 0 : System.currentTimeMillis() - SIX_HOURS;
		List<Map<String, Object>> list = table("requests").stream()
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
		InputStream upstream = running.get(id);
		if (upstream == null) {
			return false;
		}
		canceled.put(id, true);
		closeQuietly(upstream);
		return true;
	}

	private static String message(Exception e) {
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

	private synchronized Map<String, Object> key(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
		String hash = hash(token);
		Map<String, Object> key = table("keys").stream().filter(k -> hash.equals(k.get("hash"))).findFirst()
				.orElseThrow(() -> new Failure(401, "Unbekannter Schlüssel."));
		if (Boolean.FALSE.equals(key.get("enabled"))) {
			throw new Failure(401, "Der Schlüssel ist abgeschaltet.");
		}
		if (key.get("expiresAt") instanceof Number expires && expires.longValue() < System.currentTimeMillis()) {
			throw new Failure(401, "Der Schlüssel ist abgelaufen.");
		}
		key.put("lastUsedAt", System.currentTimeMillis());
		return key;
	}

	private void client(HttpExchange exchange, String method, String path) throws IOException {
		key(exchange);
		if (method.equals("GET") && path.equals("/v1/models")) {
			List<Map<String, Object>> models = new ArrayList<>();
			synchronized (this) {
				table("models").stream().filter(m -> !Boolean.FALSE.equals(m.get("enabled")))
						.forEach(m -> models.add(Map.of("id", m.get("modelId"), "object", "model", "owned_by",
								String.valueOf(find("providers", String.valueOf(id(m.get("providerId")))).get("name")))));
				table("gateways").stream().filter(g -> !Boolean.FALSE.equals(g.get("enabled")))
						.forEach(g -> models.add(Map.of("id", g.get("name"), "object", "model", "owned_by", "gateway")));
			}
			send(exchange, 200, Map.of("object", "list", "data", models));
		} else if (method.equals("POST") && path.equals("/v1/chat/completions")) {
			chat(exchange);
		} else {
			throw new Failure(404, "Unbekannt: " + method + " " + path);
		}
	}

	/** The provider and model a request goes to: a model row with that id, else the first enabled target of the gateway of that name. */
	@SuppressWarnings("unchecked")
	private synchronized Object[] route(String model) {
		for (Map<String, Object> row : table("models")) {
			if (model.equals(row.get("modelId")) && !Boolean.FALSE.equals(row.get("enabled"))) {
				return new Object[] {find("providers", String.valueOf(id(row.get("providerId")))), model, row};
			}
		}
		for (Map<String, Object> gateway : table("gateways")) {
			if (model.equals(gateway.get("name")) && !Boolean.FALSE.equals(gateway.get("enabled"))) {
				List<Map<String, Object>> targets = new ArrayList<>((List<Map<String, Object>>) gateway.get("targets"));
				targets.sort(Comparator.comparingDouble(t -> number(t.get("sort"))));
				for (Map<String, Object> target : targets) {
					if (!Boolean.FALSE.equals(target.get("enabled"))) {
						Map<String, Object> provider = find("providers", String.valueOf(id(target.get("providerId"))));
						String effective = String.valueOf(target.getOrDefault("modelId", ""));
						effective = effective.isEmpty() ? model : effective;
						String chosen = effective;
						Map<String, Object> row = table("models").stream().filter(m -> chosen.equals(m.get("modelId"))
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
		Map<String, Object> record = new LinkedHashMap<>();
		synchronized (this) {
			record.put("id", nextId("requests"));
			record.put("status", "running");
			record.put("app", exchange.getRequestHeaders().getFirst("User-Agent"));
			record.put("requested_model", model);
			record.put("effective_model", null);
			record.put("provider", null);
			record.put("total_tokens", null);
			record.put("cost_micros", null);
			record.put("currency", null);
			record.put("total_ms", null);
			record.put("received_at", started);
			record.put("error", null);
			table("requests").add(record);
			if (table("requests").size() > 10_000) {
				table("requests").remove(0);
			}
		}
		long id = id(record.get("id"));
		String providerId = null;
		try {
			Object[] route = route(model);
			Map<String, Object> provider = (Map<String, Object>) route[0];
			Map<String, Object> modelRow = (Map<String, Object>) route[2];
			providerId = String.valueOf(id(provider.get("id")));
			busy.merge(providerId, 1, Integer::sum);
			synchronized (this) {
				record.put("effective_model", route[1]);
				record.put("provider", provider.get("name"));
				record.put("currency", provider.getOrDefault("currency", "EUR"));
			}
			body.put("model", route[1]);
			HttpRequest.Builder upstream = HttpRequest.newBuilder(URI.create(provider.get("baseUrl") + "/chat/completions"))
					.timeout(Duration.ofSeconds((long) number(provider.getOrDefault("timeoutSeconds", 1800))))
					.header("Content-Type", "application/json")
					.POST(HttpRequest.BodyPublishers.ofString(GSON.toJson(body)));
			if (provider.get("apiKey") != null) {
				upstream.header("Authorization", "Bearer " + provider.get("apiKey"));
			}
			HttpResponse<InputStream> response;
			try {
				response = HTTP.send(upstream.build(), HttpResponse.BodyHandlers.ofInputStream());
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IOException("unterbrochen");
			}
			running.put(id, response.body());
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
			usage(record, copy.toString(StandardCharsets.UTF_8), modelRow);
			finish(record, response.statusCode() / 100 == 2 ? "done" : "error",
					response.statusCode() / 100 == 2 ? null : "Provider antwortet " + response.statusCode(), started);
		} catch (Failure failure) {
			finish(record, "error", failure.getMessage(), started);
			throw failure;
		} catch (IOException e) {
			boolean stopped = canceled.remove(id) != null;
			finish(record, stopped ? "canceled" : "error", stopped ? "abgebrochen" : message(e), started);
			if (!stopped && exchange.getResponseCode() == -1) {
				throw new Failure(502, "Provider nicht erreichbar: " + message(e));
			}
		} finally {
			running.remove(id);
			if (providerId != null) {
				busy.merge(providerId, -1, Integer::sum);
			}
		}
	}

	/** Tokens and cost from the usage in the answer, a streamed one's last usage included. */
	@SuppressWarnings("unchecked")
	private synchronized void usage(Map<String, Object> record, String answer, Map<String, Object> model) {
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
		if (usage == null) {
			return;
		}
		double in = number(usage.get("prompt_tokens"));
		double out = number(usage.get("completion_tokens"));
		double total = usage.get("total_tokens") instanceof Number t ? t.doubleValue() : in + out;
		record.put("total_tokens", (long) total);
		if (model != null) {
			record.put("cost_micros", Math.round((in * number(model.get("inputMicrosPerMtok"))
					+ out * number(model.get("outputMicrosPerMtok"))) / 1_000_000));
		}
	}

	private synchronized void finish(Map<String, Object> record, String status, String error, long started) {
		record.put("status", status);
		record.put("error", error);
		record.put("total_ms", System.currentTimeMillis() - started);
		save();
		log.accept("Anfrage " + record.get("id") + " " + record.get("requested_model") + " → "
				+ record.get("provider") + ": " + status + (error == null ? "" : " (" + error + ")")
				+ " in " + record.get("total_ms") + " ms");
	}

	/** {@code LLM_ADMIN_TOKEN=… java -cp "target/classes:target/lib/*" standin.gateway.GatewayServer <datenordner> [host:port] [fassung]} */
	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Aufruf: LLM_ADMIN_TOKEN=… GatewayServer <datenordner> [host:port] [fassung]");
			System.exit(2);
		}
		String[] listen = (args.length > 1 ? args[1] : "127.0.0.1:8080").split(":");
		new GatewayServer(System.getenv(), args.length > 2 ? args[2] : "0", Path.of(args[0]),
				new InetSocketAddress(listen[0], Integer.parseInt(listen[1])), System.out::println);
		Thread.currentThread().join();
	}
}
