// Stand-in for the Docker Engine: answers the calls of Docker Engine API v1.41 that the module's DockerClient makes,
// over a unix socket or tcp. Images are build contexts or packages from a registry folder; a started container
// runs the gateway stand-in in this process; volumes are folders in the state folder.
package standin.docker;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import standin.gateway.GatewayServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.StandardProtocolFamily;
import java.net.URI;
import java.net.URLDecoder;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * {@code java -cp "target/classes:target/lib/*" standin.docker.DockerEngine <unix:///pfad.sock|tcp://127.0.0.1:PORT> <zustandsordner> <registry-ordner>}
 */
public final class DockerEngine implements AutoCloseable {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
	private static final String VERSION_LABEL = "org.opencontainers.image.version";

	private record Image(String id, List<String> tags, Map<String, Object> labels) {
	}

	private static final class Container {
		String id;
		String name;
		String created;
		Image image;
		Map<String, Object> config;
		final List<String> logs = new CopyOnWriteArrayList<>();
		volatile GatewayServer server;
		/** The container port that PortBindings publishes, e.g. "8080/tcp", and where on the host. */
		String port = "";
		String hostIp = "";
		int hostPort;
	}

	/** A request as read from the connection. */
	private record Request(String method, String path, Map<String, List<String>> query, Map<String, String> headers, byte[] body) {
		String param(String name, String fallback) {
			List<String> values = query.get(name);
			return values == null || values.isEmpty() ? fallback : values.get(0);
		}
	}

	/** Writes the answer: whole, or line by line as a chunked stream. */
	private static final class Response {
		private final OutputStream out;
		private boolean streaming;

		Response(OutputStream out) {
			this.out = out;
		}

		void send(int status, String type, byte[] body) throws IOException {
			// Every answer closes the connection, so each connection carries exactly one call; the
			// Docker Engine keeps HTTP/1.1 connections open for further calls.
			out.write(("HTTP/1.1 " + status + " " + reason(status) + "\r\nContent-Type: " + type + "\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(body);
			out.flush();
		}

		void json(int status, Object body) throws IOException {
			send(status, "application/json", (body == null ? "" : GSON.toJson(body) + "\n").getBytes(StandardCharsets.UTF_8));
		}

		/** One JSON line of a 200 stream; the first opens the stream. */
		void line(Object event) throws IOException {
			if (!streaming) {
				streaming = true;
				out.write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nTransfer-Encoding: chunked\r\n"
						+ "Connection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			}
			byte[] data = (GSON.toJson(event) + "\r\n").getBytes(StandardCharsets.UTF_8);
			out.write((Integer.toHexString(data.length) + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(data);
			out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			out.flush();
		}

		void end() throws IOException {
			if (streaming) {
				out.write("0\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				out.flush();
			}
		}

		private static String reason(int status) {
			return switch (status) {
				case 200 -> "OK";
				case 201 -> "Created";
				case 204 -> "No Content";
				case 304 -> "Not Modified";
				case 404 -> "Not Found";
				default -> status < 400 ? "OK" : "Error";
			};
		}
	}

	/** An error that the engine answers as {"message": …}. */
	private static final class Refusal extends Exception {
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	private final Path state;
	private final Path registry;
	private final Consumer<String> log;
	private final Map<String, Image> images = new ConcurrentHashMap<>();
	private final Map<String, String> tags = new ConcurrentHashMap<>();
	private final Map<String, Container> containers = new ConcurrentHashMap<>();
	private final AutoCloseable listener;

	/** Listens at {@code address} ({@code unix:///…} or {@code tcp://host:port}) until closed. */
	public DockerEngine(String address, Path state, Path registry, Consumer<String> log) throws IOException {
		this.state = state;
		this.registry = registry;
		this.log = log;
		Files.createDirectories(state.resolve("volumes"));
		if (address.startsWith("unix://")) {
			Path socket = Path.of(address.substring("unix://".length()));
			Files.deleteIfExists(socket);
			ServerSocketChannel channel = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
			channel.bind(UnixDomainSocketAddress.of(socket));
			listener = channel;
			accept(() -> {
				SocketChannel client = channel.accept();
				return new Object[] {client, Channels.newInputStream(client), Channels.newOutputStream(client)};
			});
		} else {
			URI uri = URI.create(address);
			ServerSocket socket = new ServerSocket();
			socket.bind(new InetSocketAddress(uri.getHost(), uri.getPort()));
			listener = socket;
			accept(() -> {
				Socket client = socket.accept();
				return new Object[] {client, client.getInputStream(), client.getOutputStream()};
			});
		}
		log.accept("Docker-Stellvertreter lauscht auf " + address);
	}

	private interface Acceptor {
		Object[] next() throws IOException;
	}

	private void accept(Acceptor acceptor) {
		Thread thread = new Thread(() -> {
			while (true) {
				Object[] connection;
				try {
					connection = acceptor.next();
				} catch (IOException closed) {
					return;
				}
				Thread worker = new Thread(() -> serve(connection), "docker-call");
				worker.setDaemon(true);
				worker.start();
			}
		}, "docker-accept");
		thread.setDaemon(true);
		thread.start();
	}

	private void serve(Object[] connection) {
		try (AutoCloseable closing = (AutoCloseable) connection[0]) {
			Response response = new Response((OutputStream) connection[2]);
			Request request = read((InputStream) connection[1]);
			if (request == null) {
				return;
			}
			try {
				dispatch(request, response);
			} catch (Refusal refusal) {
				response.json(refusal.status, Map.of("message", refusal.getMessage()));
			} catch (RuntimeException e) {
				response.json(500, Map.of("message", String.valueOf(e)));
			}
		} catch (Exception e) {
			log.accept("Verbindung: " + e);
		}
	}

	private static String line(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		int read;
		while ((read = in.read()) >= 0 && read != '\n') {
			if (read != '\r') {
				buffer.write(read);
			}
		}
		return read < 0 && buffer.size() == 0 ? null : buffer.toString(StandardCharsets.UTF_8);
	}

	private static Request read(InputStream in) throws IOException {
		String start = line(in);
		if (start == null || start.isBlank()) {
			return null;
		}
		String[] parts = start.split(" ");
		Map<String, String> headers = new HashMap<>();
		for (String header = line(in); header != null && !header.isEmpty(); header = line(in)) {
			int colon = header.indexOf(':');
			if (colon > 0) {
				headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
			}
		}
		byte[] body = in.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
		String target = parts[1];
		int mark = target.indexOf('?');
		Map<String, List<String>> query = new HashMap<>();
		if (mark >= 0) {
			for (String pair : target.substring(mark + 1).split("&")) {
				int eq = pair.indexOf('=');
				String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
				query.computeIfAbsent(name, n -> new ArrayList<>())
						.add(eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String path = URLDecoder.decode(mark < 0 ? target : target.substring(0, mark), StandardCharsets.UTF_8);
		// The /v1.NN prefix is dropped whatever its number, so every API version gets the same
		// answers; the Docker Engine answers 400 for a version outside its supported range.
		return new Request(parts[0], path.replaceFirst("^/v1\\.\\d+", ""), query, headers, body);
	}

	// ---------------------------------------------------------------- calls

	@SuppressWarnings("unchecked")
	private void dispatch(Request request, Response response) throws Exception {
		String path = request.path();
		String call = request.method() + " " + path;
		if (call.equals("GET /version")) {
			// The version and API version are fixed here, and Os is this JVM's os.name; the Docker
			// Engine reports its own build and the daemon's OS, along with more fields such as
			// Arch, KernelVersion and GoVersion.
			response.json(200, Map.of("Version", "24.0-standin", "ApiVersion", "1.41",
					"Os", System.getProperty("os.name").toLowerCase(Locale.ROOT)));
		} else if (call.equals("POST /build")) {
			build(request, response);
		} else if (call.equals("POST /images/create")) {
			pull(request, response);
		} else if (request.method().equals("GET") && path.startsWith("/images/") && path.endsWith("/json")) {
			Image image = image(path.substring("/images/".length(), path.length() - "/json".length()));
			response.json(200, inspect(image));
		} else if (call.equals("POST /containers/create")) {
			response.json(201, Map.of("Id", create(request.param("name", ""),
					GSON.fromJson(new String(request.body(), StandardCharsets.UTF_8), Map.class)), "Warnings", List.of()));
		} else if (call.equals("GET /containers/json")) {
			response.json(200, list(request));
		} else if (call.equals("POST /volumes/create")) {
			Map<String, Object> body = GSON.fromJson(new String(request.body(), StandardCharsets.UTF_8), Map.class);
			// Only Name is read: driver, driver options and labels are ignored, and the volume is
			// just a folder under state/volumes whatever Driver the answer names.
			Path folder = volume(String.valueOf(body.get("Name")));
			response.json(201, Map.of("Name", body.get("Name"), "Driver", "local", "Mountpoint", folder.toString()));
		} else if (path.startsWith("/containers/")) {
			String[] parts = path.substring("/containers/".length()).split("/");
			Container container = container(parts[0]);
			String what = request.method() + " " + (parts.length > 1 ? parts[1] : "");
			switch (what) {
				case "GET json" -> response.json(200, inspect(container));
				case "POST start" -> response.json(start(container) ? 204 : 304, null);
				case "POST stop" -> response.json(stop(container, Integer.parseInt(request.param("t", "10"))) ? 204 : 304, null);
				// A running container is stopped and removed with or without force; the Docker
				// Engine answers 409 for a running container unless force is set.
				case "DELETE " -> {
					stop(container, 0);
					containers.remove(container.id);
					log.accept("Container " + container.name + " entfernt");
					response.json(204, null);
				}
				// The stdout, stderr, timestamps and since parameters are ignored; every line
				// comes back as a stdout frame with a timestamp in front, where the Docker Engine
				// adds timestamps only when asked.
				case "GET logs" -> response.send(200, "application/vnd.docker.raw-stream", logs(container, request.param("tail", "all")));
				default -> throw new Refusal(404, "page not found");
			}
		} else {
			throw new Refusal(404, "page not found");
		}
	}

	/** Reads an uncompressed tar (ustar headers); refuses a header whose checksum is wrong. */
	static Map<String, byte[]> untar(byte[] tar) throws Refusal {
		Map<String, byte[]> files = new TreeMap<>();
		// Only an uncompressed tar is read; the Docker Engine also accepts build contexts
		// compressed with gzip, bzip2 or xz.
		for (int at = 0; at + 512 <= tar.length; ) {
			byte[] header = java.util.Arrays.copyOfRange(tar, at, at + 512);
			if (java.util.Arrays.equals(header, new byte[512])) {
				break;
			}
			long sum = 0;
			for (int i = 0; i < 512; i++) {
				sum += i >= 148 && i < 156 ? ' ' : header[i] & 0xff;
			}
			if (sum != Long.parseLong(field(header, 148, 8), 8)) {
				throw new Refusal(400, "Build-Kontext: falsche Prüfsumme im tar-Kopf bei Byte " + at);
			}
			String name = field(header, 0, 100);
			int size = Integer.parseInt(field(header, 124, 12), 8);
			if (header[156] == '0' || header[156] == 0) {
				files.put(name, java.util.Arrays.copyOfRange(tar, at + 512, at + 512 + size));
			}
			at += 512 + (size + 511) / 512 * 512;
		}
		return files;
	}

	private static String field(byte[] header, int offset, int length) {
		int end = offset;
		while (end < offset + length && header[end] != 0) {
			end++;
		}
		return new String(header, offset, end - offset, StandardCharsets.US_ASCII).trim();
	}

	private static String digest(Map<String, byte[]> files) throws Exception {
		MessageDigest sha = MessageDigest.getInstance("SHA-256");
		for (Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
			sha.update(file.getKey().getBytes(StandardCharsets.UTF_8));
			sha.update((byte) 0);
			sha.update(file.getValue());
		}
		return "sha256:" + HexFormat.of().formatHex(sha.digest());
	}

	@SuppressWarnings("unchecked")
	private void build(Request request, Response response) throws Exception {
		Map<String, byte[]> files = untar(request.body());
		// The Dockerfile is always looked for under this name at the context root; the dockerfile
		// query parameter, which the Docker Engine uses to name another file, is ignored.
		byte[] dockerfile = files.get("Dockerfile");
		if (dockerfile == null) {
			response.line(Map.of("error", "Cannot locate specified Dockerfile: Dockerfile"));
			response.end();
			return;
		}
		List<String> steps = new String(dockerfile, StandardCharsets.UTF_8).lines().map(String::trim)
				.filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
		// No step runs: each instruction is only echoed as a Step line, so RUN, COPY and the
		// others have no effect and the image has no file system.
		for (int i = 0; i < steps.size(); i++) {
			response.line(Map.of("stream", "Step " + (i + 1) + "/" + steps.size() + " : " + steps.get(i) + "\n"));
		}
		Map<String, Object> labels = request.param("labels", null) == null ? Map.of()
				: GSON.fromJson(request.param("labels", "{}"), Map.class);
		// The id is the SHA-256 of the context files, not of an image config as in the Docker
		// Engine, so building the same context with other labels gives the same id, and the new
		// labels replace the old ones.
		Image image = store(digest(files), request.query().getOrDefault("t", List.of()), labels);
		response.line(Map.of("stream", "Successfully built " + image.id().substring(7, 19) + "\n"));
		for (String tag : image.tags()) {
			response.line(Map.of("stream", "Successfully tagged " + tag + "\n"));
		}
		response.end();
	}

	private Image store(String id, List<String> newTags, Map<String, Object> labels) {
		Image old = images.get(id);
		List<String> all = new ArrayList<>(old == null ? List.of() : old.tags());
		for (String tag : newTags) {
			String full = tag.lastIndexOf(':') > tag.lastIndexOf('/') ? tag : tag + ":latest";
			String before = tags.put(full, id);
			if (before != null && !before.equals(id) && images.containsKey(before)) {
				images.get(before).tags().remove(full);
			}
			if (!all.contains(full)) {
				all.add(full);
			}
		}
		Image image = new Image(id, new CopyOnWriteArrayList<>(all), labels);
		images.put(id, image);
		log.accept("Image " + id.substring(0, 19) + " " + all);
		return image;
	}

	private void pull(Request request, Response response) throws Exception {
		String from = request.param("fromImage", "");
		String tag = request.param("tag", "latest");
		// Images come from the folder registry/<fromImage>/<tag> instead of a registry, and
		// X-Registry-Auth is only logged, never checked; an empty tag means latest here, while the
		// Docker Engine pulls all tags when no tag is given.
		Path folder = registry.resolve(from).resolve(tag).normalize();
		response.line(Map.of("status", "Pulling from " + from, "id", tag));
		if (!folder.startsWith(registry) || !Files.isRegularFile(folder.resolve("llm-gateway.properties"))) {
			response.line(Map.of("error", "manifest for " + from + ":" + tag + " not found: manifest unknown"));
			response.end();
			return;
		}
		if (request.headers().containsKey("x-registry-auth")) {
			log.accept("Anmeldung an der Registry für " + from);
		}
		Map<String, byte[]> files = new TreeMap<>();
		try (Stream<Path> walk = Files.walk(folder)) {
			for (Path file : walk.filter(Files::isRegularFile).toList()) {
				files.put(folder.relativize(file).toString(), Files.readAllBytes(file));
			}
		}
		Properties properties = new Properties();
		properties.load(new java.io.ByteArrayInputStream(files.get("llm-gateway.properties")));
		String id = digest(files);
		response.line(Map.of("status", "Digest: " + id, "progressDetail", Map.of()));
		store(id, List.of(from + ":" + tag), Map.of(VERSION_LABEL, properties.getProperty("version", "0")));
		response.line(Map.of("status", "Status: Downloaded newer image for " + from + ":" + tag, "progressDetail", Map.of()));
		response.end();
	}

	private Image image(String reference) throws Refusal {
		String full = reference.lastIndexOf(':') > reference.lastIndexOf('/') ? reference : reference + ":latest";
		// A reference is found only as a full tag or an exact id; the Docker Engine also accepts a
		// short id prefix or a digest reference.
		Image image = images.get(tags.getOrDefault(full, reference));
		if (image == null) {
			throw new Refusal(404, "No such image: " + reference);
		}
		return image;
	}

	private static Map<String, Object> inspect(Image image) {
		return Map.of("Id", image.id(), "RepoTags", image.tags(), "Config", Map.of("Labels", image.labels()));
	}

	private Path volume(String name) throws IOException {
		return Files.createDirectories(state.resolve("volumes").resolve(name));
	}

	// ---------------------------------------------------------------- containers

	@SuppressWarnings("unchecked")
	private String create(String name, Map<String, Object> config) throws Refusal {
		// A name that is already in use, or an empty one, is taken as it is; the Docker Engine
		// answers 409 for a name in use and makes up a name when none is given. Of the config,
		// only Image, Env, Labels and HostConfig's PortBindings and Binds are used later.
		Container container = new Container();
		byte[] random = new byte[32];
		new java.security.SecureRandom().nextBytes(random);
		container.id = HexFormat.of().formatHex(random);
		container.name = name;
		container.created = Instant.now().toString();
		container.image = image(String.valueOf(config.get("Image")));
		container.config = config;
		containers.put(container.id, container);
		log.accept("Container " + container.name + " angelegt");
		return container.id;
	}

	private Container container(String id) throws Refusal {
		Container found = containers.get(id);
		if (found == null) {
			throw new Refusal(404, "No such container: " + id);
		}
		return found;
	}

	@SuppressWarnings("unchecked")
	private synchronized boolean start(Container container) throws IOException {
		if (container.server != null) {
			return false;
		}
		Map<String, Object> host = (Map<String, Object>) container.config.getOrDefault("HostConfig", Map.of());
		Map<String, Object> bindings = (Map<String, Object>) host.getOrDefault("PortBindings", Map.of());
		container.port = bindings.keySet().stream().findFirst().orElse("");
		List<Map<String, Object>> binding = (List<Map<String, Object>>) bindings.getOrDefault(container.port, List.of());
		container.hostIp = binding.isEmpty() ? "0.0.0.0" : String.valueOf(binding.get(0).getOrDefault("HostIp", "0.0.0.0"));
		String wanted = binding.isEmpty() ? "" : String.valueOf(binding.get(0).getOrDefault("HostPort", ""));
		Path data = state.resolve("containers").resolve(container.id);
		for (Object bind : (List<Object>) host.getOrDefault("Binds", List.of())) {
			String[] parts = String.valueOf(bind).split(":");
			if (parts.length >= 2 && parts[1].equals("/data")) {
				data = parts[0].startsWith("/") ? Path.of(parts[0]) : volume(parts[0]);
			}
		}
		Map<String, String> env = new LinkedHashMap<>();
		for (Object entry : (List<Object>) container.config.getOrDefault("Env", List.of())) {
			String text = String.valueOf(entry);
			int eq = text.indexOf('=');
			env.put(eq < 0 ? text : text.substring(0, eq), eq < 0 ? "" : text.substring(eq + 1));
		}
		Object version = container.image.labels().get(VERSION_LABEL);
		Consumer<String> output = line -> {
			container.logs.add(Instant.now() + " " + line);
			log.accept(container.name + ": " + line);
		};
		try {
			container.server = new GatewayServer(env, String.valueOf(version), data,
					new InetSocketAddress(container.hostIp, wanted.isEmpty() ? 0 : Integer.parseInt(wanted)), output);
			container.hostPort = container.server.port();
		} catch (Exception e) {
			output.accept("Start fehlgeschlagen: " + e.getMessage());
		}
		return true;
	}

	private boolean stop(Container container, int seconds) {
		GatewayServer server;
		synchronized (this) {
			server = container.server;
			container.server = null;
		}
		if (server == null) {
			return false;
		}
		server.stop(seconds);
		return true;
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> inspect(Container container) {
		boolean running = container.server != null;
		Map<String, Object> config = new LinkedHashMap<>();
		config.put("Image", container.image.id());
		config.put("Env", container.config.getOrDefault("Env", List.of()));
		config.put("Labels", container.config.getOrDefault("Labels", Map.of()));
		Map<String, Object> details = new LinkedHashMap<>();
		details.put("Id", container.id);
		details.put("Name", "/" + container.name);
		details.put("Created", container.created);
		details.put("Image", container.image.id());
		details.put("Config", config);
		details.put("State", Map.of("Running", running, "Status", running ? "running" : "exited"));
		// The inspect answer holds only these fields; State has no ExitCode, Pid or StartedAt as
		// the Docker Engine gives.
		details.put("NetworkSettings", Map.of("Ports", running && !container.port.isEmpty() ? Map.of(container.port,
				List.of(Map.of("HostIp", container.hostIp, "HostPort", String.valueOf(container.hostPort)))) : Map.of()));
		return details;
	}

	@SuppressWarnings("unchecked")
	private List<Map<String, Object>> list(Request request) {
		// Every container is listed, running or not, as with all=1 in the Docker Engine, which
		// otherwise lists only running ones; of the filters, only label is read, as a list of
		// "key" or "key=value".
		Map<String, Object> filters = GSON.fromJson(request.param("filters", "{}"), Map.class);
		List<String> labels = (List<String>) filters.getOrDefault("label", List.of());
		List<Map<String, Object>> list = new ArrayList<>();
		for (Container container : containers.values()) {
			Map<String, Object> own = (Map<String, Object>) container.config.getOrDefault("Labels", Map.of());
			boolean matches = labels.stream().allMatch(filter -> {
				int eq = filter.indexOf('=');
				return eq < 0 ? own.containsKey(filter)
						: String.valueOf(own.get(filter.substring(0, eq))).equals(filter.substring(eq + 1));
			});
			if (matches) {
				list.add(Map.of("Id", container.id, "Names", List.of("/" + container.name), "Image", container.image.id(),
						"Labels", own, "State", container.server != null ? "running" : "exited"));
			}
		}
		return list;
	}

	/** The last lines of the container's output, each an 8-byte framed stdout frame. */
	private static byte[] logs(Container container, String tail) {
		List<String> lines = container.logs;
		int from = tail.equals("all") ? 0 : Math.max(0, lines.size() - Integer.parseInt(tail));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (String line : lines.subList(from, lines.size())) {
			byte[] payload = (line + "\n").getBytes(StandardCharsets.UTF_8);
			out.write(new byte[] {1, 0, 0, 0, (byte) (payload.length >>> 24), (byte) (payload.length >>> 16),
					(byte) (payload.length >>> 8), (byte) payload.length}, 0, 8);
			out.write(payload, 0, payload.length);
		}
		return out.toByteArray();
	}

	@Override
	public void close() throws Exception {
		listener.close();
		for (Container container : containers.values()) {
			stop(container, 0);
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Aufruf: DockerEngine <unix:///pfad.sock|tcp://127.0.0.1:PORT> <zustandsordner> <registry-ordner>");
			System.exit(2);
		}
		new DockerEngine(args[0], Path.of(args[1]).toAbsolutePath(), Path.of(args[2]).toAbsolutePath(), line -> {
			synchronized (System.out) {
				System.out.println(line);
			}
		});
		Thread.currentThread().join();
	}
}
