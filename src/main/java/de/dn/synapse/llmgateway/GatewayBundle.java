package de.dn.synapse.llmgateway;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Das mitgelieferte Container-Paket: Gateway-Distribution samt Dockerfile, unter {@code gateway/} neben dem Modulpaket verteilt.
 * Zum Bauen packt das Modul es selbst als ungepacktes Tar (ustar-Header).
 */
final class GatewayBundle {

	/** Hinweis auf ein bereits bereitstehendes Gateway-Verzeichnis (überschreibt die Position neben dem Modulpaket). */
	static final String PROPERTY = "synapse.llm-gateway.bundle";

	/** Einheitsname des lokal gebauten Images (die Version hängt sich als Tag an). */
	static final String LOCAL_IMAGE = "synapse-llm-gateway";

	private final Path folder;

	GatewayBundle(Path folder) {
		this.folder = folder;
	}

	/** Sucht das Paket: {@value #PROPERTY} gewinnt, dann {@code gateway/} neben der Jar des Moduls. */
	static Optional<GatewayBundle> find() {
		String explicit = System.getProperty(PROPERTY);
		if (explicit != null && !explicit.isBlank())
			return Optional.of(new GatewayBundle(Path.of(explicit)));
		try {
			Path jar = Path.of(GatewayBundle.class.getProtectionDomain().getCodeSource().getLocation().toURI());
			Path candidate = jar.getParent() == null ? null : jar.getParent().resolve("gateway");
			return candidate != null && Files.isRegularFile(candidate.resolve("Dockerfile"))
					? Optional.of(new GatewayBundle(candidate)) : Optional.empty();
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	/** Die Version der Distribution — bestimmt den Image-Tag. */
	String version() throws IOException {
		Properties properties = new Properties();
		try (InputStream input = Files.newInputStream(folder.resolve("llm-gateway.properties"))) {
			properties.load(input);
		}
		return properties.getProperty("version", "0");
	}

	/** Der versionsgebundene Image-Name. */
	String reference() throws IOException {
		return LOCAL_IMAGE + ":" + version();
	}

	/**
	 * Baut das Image (falls die Version noch fehlt) und liefert die Referenz; der Fortschritt geht an {@code progress}.
	 */
	String ensureImage(DockerClient docker, Consumer<String> progress) throws IOException {
		String reference = reference();
		if (docker.image(reference) == null) {
			progress.accept("Baue " + reference + " aus dem Modulpaket …");
			docker.build(tar(), List.of(reference, LOCAL_IMAGE + ":latest"), version(), progress);
		}
		return reference;
	}

	/** Das Paket als ungepacktes Tar. */
	byte[] tar() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		List<Path> files;
		try (Stream<Path> walk = Files.walk(folder)) {
			files = walk.filter(Files::isRegularFile).sorted().toList();
		}
		for (Path file : files) {
			String name = folder.relativize(file).toString().replace('\\', '/');
			byte[] content = Files.readAllBytes(file);
			out.write(header(name, content.length));
			out.write(content);
			out.write(new byte[(512 - content.length % 512) % 512]);
		}
		out.write(new byte[1024]); // zwei Null-Blöcke am Ende
		return out.toByteArray();
	}

	/** Ein 512-Byte-tar-Header (ustar, Pfad bis 100 Bytes). */
	static byte[] header(String name, long size) throws IOException {
		byte[] header = new byte[512];
		byte[] path = name.getBytes(StandardCharsets.UTF_8);
		if (path.length > 100)
			throw new IOException("Pfad zu lang für tar: " + name);
		System.arraycopy(path, 0, header, 0, path.length);
		put(header, 100, octal(0644, 7)); // Modus
		put(header, 108, octal(0, 7)); // uid
		put(header, 116, octal(0, 7)); // gid
		put(header, 124, octal(size, 11)); // Größe
		put(header, 136, octal(System.currentTimeMillis() / 1000, 11)); // Zeit
		Arrays.fill(header, 148, 156, (byte) ' '); // Prüfsumme rechnet mit Leerzeichen
		header[156] = '0'; // regulär
		put(header, 257, "ustar\0" + "00");
		long sum = 0;
		for (byte b : header)
			sum += b & 0xff;
		put(header, 148, octal(sum, 6) + " ");
		return header;
	}

	private static String octal(long value, int width) {
		String digits = Long.toOctalString(value);
		return "0".repeat(Math.max(0, width - digits.length())) + digits + '\0';
	}

	private static void put(byte[] header, int offset, String value) {
		byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
		System.arraycopy(bytes, 0, header, offset, bytes.length);
	}
}
