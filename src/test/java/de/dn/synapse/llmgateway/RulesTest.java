/*
 * Checks the helpers that the gateway's jobs rest on, each on its own: the Docker client's HTTP
 * reader and stream demultiplexer, the tar bundle, key and TLS loading, the settings' derived
 * values, Docker address parsing, the desktop route's host and query helpers, the command table,
 * the editors' checks and the app's and log's cell formatters. Most tests hand fixed bytes or maps
 * to a static helper and compare the exact text it returns. Two use real I/O: one runs the system
 * tar on the built archive, and one serves HTTPS on a local port and demands a client certificate.
 * The helpers lines, answering and field are shared by the tests, and TLS names the key and
 * certificate folders they load.
 */
package de.dn.synapse.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.shell.CommandShell;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.interfaces.RSAPrivateKey;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules, branches and error paths that the jobs rest on. */
class RulesTest {

	/**
	 * A relative path resolves against the working directory, so the key files are found only when
	 * the tests run from the folder that holds src.
	 */
	static final Path TLS = Path.of("src/test/resources/tls");

	/**
	 * Collects every line that DockerClient.read passes to the consumer given as its second
	 * argument. An IOException is turned into an AssertionError so the helper can sit inside
	 * assertEquals.
	 */
	static List<String> lines(String text) {
		List<String> lines = new ArrayList<>();
		try {
			DockerClient.read(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), lines::add);
		} catch (IOException e) {
			throw new AssertionError(e);
		}
		return lines;
	}

	/** A Docker client whose engine answers {@code answer} to every call. */
	static DockerClient answering(String answer) {
		// Each call of in() builds a new stream over the same text, so every request sees the
		// whole answer again. What the client writes goes into a buffer that is thrown away, and
		// close does nothing.
		return new DockerClient(() -> new DockerConnection() {
			public InputStream in() {
				return new ByteArrayInputStream(answer.getBytes(StandardCharsets.UTF_8));
			}

			public OutputStream out() {
				return new ByteArrayOutputStream();
			}

			public void close() {
			}
		});
	}

	@Test
	void dockerAnswersAreReadChunkedByLengthToTheEndAndEmpty() throws IOException {
		// The lines cross chunk borders. A 5-byte chunk holds {"a": and a 9-byte chunk, whose
		// extension ;x=y must be skipped, holds 1}, a newline and {"b":2. A 2-byte chunk holds }
		// and a newline, and the 0 chunk ends the body. The reader must join the chunks before it
		// cuts at newlines to get the two lines.
		assertEquals(List.of("{\"a\":1}", "{\"b\":2}"),
				lines("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\n{\"a\":\r\n9;x=y\r\n1}\n{\"b\":2\r\n2\r\n}\n\r\n0\r\n\r\n"));
		// Content-Length 3 caps the body, so of abcdef only abc is taken. A null consumer still
		// leaves the whole body in the Response.
		DockerClient.Response sized = DockerClient.read(new ByteArrayInputStream(
				"HTTP/1.1 200 OK\r\nContent-Length: 3\r\n\r\nabcdef".getBytes(StandardCharsets.UTF_8)), null);
		assertEquals("abc", sized.text());
		// With neither a length nor chunking, the body runs to the end of the stream, and the last
		// line is delivered even without a closing newline.
		assertEquals(List.of("eins", "zwei"), lines("HTTP/1.0 200 OK\r\n\r\neins\nzwei"));
		// A 204 with no body headers must give an empty body at once, not wait for more bytes or
		// fail.
		DockerClient.Response empty = DockerClient.read(new ByteArrayInputStream(
				"HTTP/1.1 204 No Content\r\n\r\n".getBytes(StandardCharsets.UTF_8)), null);
		assertEquals(204, empty.status());
		assertEquals(0, empty.body().length);
		// A first line that is no HTTP status line is refused with an IOException.
		assertThrows(IOException.class, () -> DockerClient.read(new ByteArrayInputStream("SSH-2.0\r\n".getBytes(StandardCharsets.UTF_8)), null));
	}

	@Test
	void dockerErrorsCarryTheEngineMessage() {
		// Content-Length 20 covers exactly {"message":"kaputt"}. The error text joins the image
		// name, the status and the engine's message field.
		IOException status = assertThrows(IOException.class, () -> answering(
				"HTTP/1.1 500 Error\r\nContent-Length: 20\r\n\r\n{\"message\":\"kaputt\"}").image("x"));
		assertEquals("Image x: Docker antwortet 500 – kaputt", status.getMessage());
	}

	@Test
	void demultiplexSplitsFramesPassesTtyTextAndCutsShortFrames() {
		// Each frame is an 8-byte header, with the stream in the first byte (1 stdout, 2 stderr)
		// and a big-endian length in the last four, followed by its bytes. The first frame carries
		// "ab" and a newline. The second claims 9 bytes but has only cd, and what is there is
		// still kept.
		byte[] frames = {1, 0, 0, 0, 0, 0, 0, 3, 'a', 'b', '\n', 2, 0, 0, 0, 0, 0, 0, 9, 'c', 'd'};
		assertEquals("ab\ncd", DockerClient.demultiplex(frames));
		// Bytes that do not start with a frame header come back unchanged as text.
		assertEquals("plain text from a tty", DockerClient.demultiplex("plain text from a tty".getBytes(StandardCharsets.UTF_8)));
	}

	@Test
	void bundleTarIsReadBySystemTarAndLongPathsAreRefused(@TempDir Path temp) throws Exception {
		Path folder = Files.createDirectories(temp.resolve("bundle"));
		Files.writeString(folder.resolve("Dockerfile"), "FROM scratch\n");
		Files.createDirectories(folder.resolve("conf"));
		Files.writeString(folder.resolve("conf/llm-gateway.properties"), "version=3.1\n");
		Path tar = temp.resolve("bundle.tar");
		Files.write(tar, new GatewayBundle(folder).tar());
		Path out = Files.createDirectories(temp.resolve("unpacked"));
		// The archive is checked by the system tar, so the test needs tar on the PATH. Merging
		// stderr lets tar's complaint show up as the failure message.
		Process process = new ProcessBuilder("tar", "-xf", tar.toString(), "-C", out.toString()).redirectErrorStream(true).start();
		String said = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), said);
		assertEquals("version=3.1\n", Files.readString(out.resolve("conf/llm-gateway.properties")));
		assertEquals("FROM scratch\n", Files.readString(out.resolve("Dockerfile")));
		// A classic tar header gives the name 100 bytes, so 101 characters must be refused rather
		// than cut.
		IOException tooLong = assertThrows(IOException.class, () -> GatewayBundle.header("x".repeat(101), 1));
		assertTrue(tooLong.getMessage().startsWith("Pfad zu lang für tar"));
		// Called without arguments, find must come up with a bundle, and the expected version
		// 1.0.0 ties this check to that bundle.
		assertEquals("1.0.0", GatewayBundle.find().orElseThrow().version());
	}

	@Test
	void privateKeysInEveryAcceptedFormAndSec1Refused() throws Exception {
		assertTrue(GatewaySettings.privateKey(Files.readString(TLS.resolve("keys/rsa-pkcs8.pem"))) instanceof RSAPrivateKey);
		// An EC key in SEC1 form is refused, and the message tells the user how to convert it to
		// PKCS#8.
		GeneralSecurityException sec1 = assertThrows(GeneralSecurityException.class,
				() -> GatewaySettings.privateKey(Files.readString(TLS.resolve("keys/ec-sec1.pem"))));
		assertEquals("EC-Schlüssel bitte als PKCS#8 (openssl pkcs8 -topk8 -nocrypt)", sec1.getMessage());
	}

	@Test
	void dockerOverTcpWithTlsShowsTheClientCertificate(@TempDir Path temp) throws Exception {
		// Port 0 lets the system pick a free port, which is read back later with getLocalPort.
		SSLServerSocket server = (SSLServerSocket) GatewaySettings.tls(TLS.resolve("server")).getServerSocketFactory()
				.createServerSocket(0);
		// The handshake fails unless the client presents a certificate, so a successful answer
		// proves that the settings load the client certificate from tlsDir.
		server.setNeedClientAuth(true);
		Thread engine = new Thread(() -> {
			// There are exactly two connections. The first, made to the second loopback address,
			// is dropped by the client when it checks the host name. The second is answered, and
			// then the thread ends.
			for (int connection = 0; connection < 2; connection++) {
				try (SSLSocket socket = (SSLSocket) server.accept()) {
					BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					for (String line = head.readLine(); line != null && !line.isEmpty(); line = head.readLine()) {
						// den Kopf der Anfrage lesen, bis zur Leerzeile oder zum Ende
					}
					// The subject of the client certificate is sent back in the Version field, so
					// the test can see which certificate arrived.
					String who = socket.getSession().getPeerPrincipal().getName();
					String body = "{\"Version\":\"" + who + "\",\"Os\":\"linux\"}";
					socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n" + body)
							.getBytes(StandardCharsets.UTF_8));
				} catch (IOException refused) {
					// der Client lehnt das Zertifikat ab, das 127.0.0.2 nicht nennt
				}
			}
		});
		engine.start();
		// A registry on a temporary file keeps these settings apart from any other registry.
		GatewaySettings settings = new GatewaySettings(new Registry(temp.resolve("registry.properties")));
		settings.set("docker/tlsDir", TLS.resolve("client").toString());
		settings.set("docker/endpoint", "tcp://127.0.0.2:" + server.getLocalPort());
		IOException foreign = assertThrows(IOException.class, () -> settings.docker().version());
		// The message has to name the address that failed, so the user can see which host the
		// certificate did not match.
		assertTrue(foreign.getMessage().contains("127.0.0.2"), foreign.getMessage());
		settings.set("docker/endpoint", "tcp://127.0.0.1:" + server.getLocalPort());
		// version() shows the Version and Os fields as "Version (Os)", which here is the client
		// certificate's subject followed by (linux).
		assertEquals("CN=client (linux)", settings.docker().version());
		// join is bounded at ten seconds, so a hung handshake fails the test instead of blocking
		// it.
		engine.join(10_000);
		server.close();
		assertFalse(engine.isAlive());
	}

	@Test
	void settingsDeriveRegistryServerReachHostAndNumbers(@TempDir Path temp) throws IOException {
		Registry registry = new Registry(temp.resolve("registry.properties"));
		GatewaySettings settings = new GatewaySettings(registry);
		// With no user set, there is no auth at all.
		assertNull(settings.registryAuth());
		settings.set("registry/user", "u");
		settings.set("registry/password", "p");
		// The server address is the part before the first slash when that part has a dot or a
		// port. A plain user/name image gives an empty address.
		for (String[] image : new String[][] {{"registry.example.de/synapse/gw", "registry.example.de"},
				{"localhost:5000/gw", "localhost:5000"}, {"synapse/llm-gateway", ""}}) {
			settings.set("image", image[0]);
			// The auth value is JSON in URL-safe Base64.
			String json = new String(Base64.getUrlDecoder().decode(settings.registryAuth()), StandardCharsets.UTF_8);
			assertTrue(json.contains("\"serveraddress\":\"" + image[1] + "\"") && json.contains("\"username\":\"u\""), json);
		}
		// The settings are added one after another and earlier ones stay set, which shows the
		// order of precedence. With nothing set, the loopback address is used. The wildcard bind
		// address still gives loopback, since nothing can connect to it. A concrete publishHost is
		// taken as it is. The host of a tcp endpoint beats publishHost, and an explicit reachHost
		// beats everything.
		assertEquals("127.0.0.1", settings.reachHost());
		settings.set("publishHost", "0.0.0.0");
		assertEquals("127.0.0.1", settings.reachHost());
		settings.set("publishHost", "192.0.2.7");
		assertEquals("192.0.2.7", settings.reachHost());
		settings.set("docker/endpoint", "tcp://docker.example:2376");
		assertEquals("docker.example", settings.reachHost());
		settings.set("reachHost", "gw.example");
		assertEquals("gw.example", settings.reachHost());
		// Writing the raw registry key bypasses set. A value that is no number makes number fall
		// back to the port's default of 8480.
		registry.put(GatewaySettings.ROOT + "port", "acht");
		assertEquals(8480, settings.number("port"));
	}

	@Test
	void dockerAddressesPickDefaultPortsAndRefuseNonsense() throws Exception {
		IOException plain = assertThrows(IOException.class, () -> DockerConnection.opener("tcp://127.0.0.1", null).open());
		assertTrue(plain.getMessage().startsWith("Docker nicht erreichbar unter 127.0.0.1:2375"), plain.getMessage());
		IOException tls = assertThrows(IOException.class, () -> DockerConnection.opener("https://127.0.0.1",
				GatewaySettings.tls(TLS.resolve("client"))).open());
		assertTrue(tls.getMessage().startsWith("Docker nicht erreichbar unter 127.0.0.1:2376"), tls.getMessage());
		// A missing host is refused at once by opener, before any connection is tried.
		assertEquals("Docker-Adresse nicht verständlich: tcp://:2375",
				assertThrows(IllegalArgumentException.class, () -> DockerConnection.opener("tcp://:2375", null)).getMessage());
	}

	@Test
	void desktopRouteTakesTheHostAndReencodesTheQuery() {
		// host drops the leading slash and the port and strips the brackets of an IPv6 address. A
		// bare IPv6 address without a port is kept whole, and null gives "".
		assertEquals("127.0.0.1", DesktopRoute.host("/127.0.0.1:5000"));
		assertEquals("::1", DesktopRoute.host("/[::1]:443"));
		assertEquals("fe80::1", DesktopRoute.host("fe80::1"));
		assertEquals("", DesktopRoute.host(null));
		Map<String, List<String>> query = new LinkedHashMap<>();
		query.put("a", List.of("x y", "z"));
		query.put("ä&", List.of("1"));
		// The query is encoded form-style in UTF-8: a space becomes +, ä and & are
		// percent-encoded, and repeated keys keep their order. An empty map gives no question mark
		// at all.
		assertEquals("?a=x+y&a=z&%C3%A4%26=1", DesktopRoute.query(query));
		assertEquals("", DesktopRoute.query(Map.of()));
	}

	@Test
	void tablesCapWidthsCutLongValuesAndShowWholeNumbers() {
		List<String> out = new ArrayList<>();
		// Error lines are marked with "! " so that any call of error shows up in the comparison.
		CommandShell.Output output = new CommandShell.Output() {
			public void line(String text) {
				out.add(text);
			}

			public void error(String text) {
				out.add("! " + text);
			}
		};
		LlmGatewayCommand.table(output, List.of(Map.of("id", 17.0, "name", "x".repeat(55)), Map.of("id", 2.5, "name", "kurz")),
				"id", "name");
		// The id column is 3 wide (2.5) plus a 2-space gap. 17.0 prints as 17 and 2.5 stays as it
		// is. The 55-character name is cut to 39 characters plus an ellipsis.
		assertEquals(List.of("id   name", "17   " + "x".repeat(39) + "…", "2.5  kurz"), out);
		out.clear();
		LlmGatewayCommand.table(output, List.of(), "id");
		// An empty list prints one placeholder line and no header.
		assertEquals(List.of("(keine)"), out);
	}

	/**
	 * Searches the tree depth-first and returns the first TextField with this test id, or null
	 * when there is none.
	 */
	static TextField field(Component node, String testId) {
		if (node instanceof TextField text && testId.equals(text.testId())) {
			return text;
		}
		return node.children().stream().map(child -> field(child, testId)).filter(f -> f != null).findFirst().orElse(null);
	}

	@Test
	void editorsRefuseWhatTheGatewayCannotTake() {
		ListTab.Lookups none = new ListTab.Lookups(List.of(), List.of());
		Editors.Editor provider = Editors.provider(null, none);
		// values() runs the checks and refuses the input with an IllegalArgumentException that
		// carries the user's message.
		assertEquals("Der Name fehlt.", assertThrows(IllegalArgumentException.class, provider::values).getMessage());
		field(provider.form(), "llm-provider-name").value("p");
		field(provider.form(), "llm-provider-url").value("https://x/v1");
		field(provider.form(), "llm-provider-timeout").value("");
		// An empty timeout falls back to 1800 seconds.
		assertEquals(1800, provider.values().get("timeoutSeconds"));
		assertEquals("Zuerst einen Provider anlegen.",
				assertThrows(IllegalArgumentException.class, () -> Editors.model(null, none)).getMessage());
		RuleEditor rule = new RuleEditor(null, none);
		field(rule.form(), "llm-rule-name").value("r");
		// The rule editor can be built, but values() needs a gateway from the lookups.
		assertEquals("Zuerst ein Gateway anlegen.", assertThrows(IllegalArgumentException.class, rule::values).getMessage());
		Editors.Editor key = Editors.key(null, none);
		field(key.form(), "llm-key-name").value("k");
		field(key.form(), "llm-key-budget").value("-1");
		assertEquals("Das Monatsbudget darf nicht negativ sein.", assertThrows(IllegalArgumentException.class, key::values).getMessage());
	}

	@Test
	void cellFormattersOfTheAppAndTheLog() {
		// The first list holds providers and the second gateways. Ids are Doubles, the way parsed
		// JSON gives them.
		ListTab.Lookups l = new ListTab.Lookups(List.of(Map.of("id", 1.0, "name", "P", "currency", "USD")),
				List.of(Map.of("id", 2.0, "name", "G")));
		assertEquals("neu", LlmGatewayApp.strategyLabel("neu"));
		assertEquals("nur Text", LlmGatewayApp.accepts(List.of("text")));
		// The labels come in a fixed order whatever the input order, and Text appears even when it
		// is not in the list.
		assertEquals("Text, Bilder, Video", LlmGatewayApp.accepts(List.of("video", "image")));
		// Provider 1 resolves to its name, an empty model shows as (Anfrage) and a weight as w3.
		// The unknown provider 9 shows as #9, a disabled target is marked (aus), and targets are
		// joined with "; ".
		assertEquals("P · (Anfrage) · w3; #9 · m · w1 (aus)", LlmGatewayApp.targets(List.of(
				Map.of("providerId", 1.0, "modelId", "", "weight", 3.0),
				Map.of("providerId", 9.0, "modelId", "m", "weight", 1.0, "enabled", false)), l));
		assertEquals("keine", LlmGatewayApp.targets(List.of(), l));
		assertEquals("∞", LlmGatewayApp.limit(null));
		assertEquals("Gateway G", LlmGatewayApp.defaultTarget(Map.of("type", "gateway", "gatewayId", 2.0), l));
		assertEquals("Provider P · m1", LlmGatewayApp.defaultTarget(Map.of("type", "provider", "providerId", 1.0, "modelId", "m1"), l));
		assertEquals("—", LlmGatewayApp.defaultTarget(null, l));
		// A known field and operator are translated, while the unknown field neu stays raw. The
		// value is appended even for exists.
		assertEquals("App beginnt mit Syn, neu ist gesetzt x", LlmGatewayApp.conditions(List.of(
				Map.of("field", "app", "op", "starts_with", "value", "Syn"), Map.of("field", "neu", "op", "exists", "value", "x"))));
		assertEquals("(immer)", LlmGatewayApp.conditions(List.of()));
		assertEquals("→ Gateway G · Stopp", LlmGatewayApp.action(Map.of("action", "gateway", "targetGatewayId", 2.0, "stop", true), l));
		assertEquals("→ Provider P · m", LlmGatewayApp.action(Map.of("action", "provider", "targetProviderId", 1.0, "targetModelId", "m"), l));
		assertEquals("abweisen", LlmGatewayApp.action(Map.of("action", "block"), l));
		// An unknown action is shown as it is.
		assertEquals("tanzen", LlmGatewayApp.action(Map.of("action", "tanzen"), l));
		// 12.5 is rounded to 13, and a value that is no number gives a dash.
		assertEquals("13", LogTab.number(12.5));
		assertEquals("–", LogTab.number("12"));
		// 999.6 rounds to 1000 ms and stays in milliseconds, while 1530 becomes 1.5 s. The
		// expected texts use String.format, so the decimal sign follows the default locale.
		assertEquals("1000 ms", LogTab.millis(999.6));
		assertEquals(String.format("%.1f s", 1.53), LogTab.millis(1530));
		// The cost is divided by one million, so 12345 gives 0.0123 EUR. A null currency drops the
		// suffix, and a null cost gives "".
		assertEquals(String.format("%.4f EUR", 0.012345), LogTab.cost(12345.0, "EUR"));
		assertEquals(String.format("%.4f", 0.5), LogTab.cost(500000, null));
		assertEquals("", LogTab.cost(null, "EUR"));
	}
}
