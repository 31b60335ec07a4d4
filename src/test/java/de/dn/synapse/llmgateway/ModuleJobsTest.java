package de.dn.synapse.llmgateway;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import standin.docker.DockerEngine;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The jobs of ../shared/jobs.md, in the order a user meets them, through the host stand-in as it loads the module. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ModuleJobsTest {

	@TempDir
	static Path dir;
	static Path bundle;
	static Host host;
	static HttpServer provider;
	static String providerUrl;
	static String token;

	@BeforeAll
	static void start() throws Exception {
		bundle = Files.createDirectories(dir.resolve("bundle"));
		try (Stream<Path> files = Files.list(Path.of("target/gateway"))) {
			for (Path file : files.toList()) {
				Files.copy(file, bundle.resolve(file.getFileName()));
			}
		}
		System.setProperty(GatewayBundle.PROPERTY, bundle.toString());
		provider = Host.provider();
		providerUrl = "http://127.0.0.1:" + provider.getAddress().getPort() + "/v1";
		host = new Host(dir, "admin", Map.of("firewall/refused", "127.0.0.2"));
	}

	@AfterAll
	static void stop() throws Exception {
		host.close();
		provider.stop(0);
		System.clearProperty(GatewayBundle.PROPERTY);
	}

	static String forwarder() {
		return "http://127.0.0.1:" + host.port + "/v1";
	}

	static String desktop(String path) {
		return "http://127.0.0.1:" + host.synapse.desktopPort() + path;
	}

	static void version(String version) throws IOException {
		Files.writeString(bundle.resolve("llm-gateway.properties"), "version=" + version + "\n");
	}

	static String rowId(String shown, String text) {
		Matcher row = Pattern.compile("(?m)^\\s*>?\\s*(\\d+): [^\\n]*" + Pattern.quote(text)).matcher(shown);
		assertTrue(row.find(), text + " in\n" + shown);
		return row.group(1);
	}

	static void assertContains(String text, String... parts) {
		for (String part : parts) {
			assertTrue(text.contains(part), "«" + part + "» fehlt in:\n" + text);
		}
	}

	/** Sends a chat request in the background. */
	static CompletableFuture<HttpResponse<String>> later(String body) {
		return CompletableFuture.supplyAsync(() -> {
			try {
				return Host.send(forwarder() + "/chat/completions", token, body);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Types {@code line} again until what it prints is {@code done}, for at most {@code millis}; the last print. */
	static String await(String line, Predicate<String> done, long millis) {
		long deadline = System.currentTimeMillis() + millis;
		String shown = host.run(line);
		while (!done.test(shown) && System.currentTimeMillis() < deadline) {
			Host.sleep(200);
			shown = host.run(line);
		}
		return shown;
	}

	/** Waits until the newest request in the log runs; its id. */
	static String awaitRunning() {
		String log = await("llm-gateway log 1", l -> l.contains("running"), 10_000);
		assertContains(log, "running");
		return log.replaceAll("(?s).*\\n(\\d+) +running.*", "$1");
	}

	/** Waits until the retiring colour is gone and one container is left; the status. */
	static String awaitOneContainer() {
		return await("llm-gateway status", s -> Pattern.compile("(?m)^[* ] synapse-llm-gateway-").matcher(s).results().count() == 1,
				20_000);
	}

	/** Asks until the answer has {@code status}, also while the port does not listen yet, for at most 10 s. */
	static HttpResponse<String> awaitAnswer(int status, String url, String token) throws Exception {
		long deadline = System.currentTimeMillis() + 10_000;
		while (true) {
			try {
				HttpResponse<String> answer = Host.send(url, token, null);
				if (answer.statusCode() == status || System.currentTimeMillis() > deadline) {
					return answer;
				}
			} catch (ConnectException notYet) {
				if (System.currentTimeMillis() > deadline) {
					throw notYet;
				}
			}
			Host.sleep(100);
		}
	}

	/** Where the Docker stand-in's output first shows {@code text}. */
	static int engineLine(String text) {
		for (int i = 0; i < host.engineLog.size(); i++) {
			if (host.engineLog.get(i).contains(text)) {
				return i;
			}
		}
		throw new AssertionError(text + " fehlt in der Ausgabe des Docker-Stellvertreters");
	}

	@Test
	@Order(1)
	void moduleStartRegistersServiceCommandAppAndRoute() throws Exception {
		assertContains(host.run("apps"), "llm-gateway  LLM-Gateway");
		assertContains(host.run("llm-gateway help"), "llm-gateway status", "llm-gateway api <METHOD>");

		HttpResponse<String> notRunning = Host.send(forwarder() + "/models", null, null);
		assertEquals(503, notRunning.statusCode());
		assertEquals("5", notRunning.headers().firstValue("Retry-After").orElse(null));
		assertContains(notRunning.body(), "gateway_not_running");

		assertEquals(404, Host.send(desktop("/llm/v1/models"), null, null).statusCode());
		assertContains(host.run("llm-gateway set path /llm/"), "Jetzt auch unter <synapse-desktop>/llm/v1");
		assertTrue(host.run("llm-gateway settings").matches("(?s).*\\npath +/llm\\n.*"));
		HttpResponse<String> routed = Host.send(desktop("/llm/v1/models"), null, null);
		assertEquals(503, routed.statusCode());
		assertEquals("5", routed.headers().firstValue("Retry-After").orElse(null));
	}

	@Test
	@Order(2)
	void settingsAreShownMaskedAndChecked() throws Exception {
		assertContains(host.run("llm-gateway set nix 1"), "Fehler: Unbekannte Einstellung: nix");
		assertContains(host.run("llm-gateway set drainSeconds viele"), "Fehler: drainSeconds ist eine Zahl");
		assertContains(host.run("llm-gateway set path /a$b"), "Fehler: Der Pfad /a$b ist nicht erlaubt");
		host.run("llm-gateway set registry/password geheim");
		String settings = host.run("llm-gateway settings");
		assertContains(settings, "registry/password  (gesetzt)", "drainSeconds       5");
		assertFalse(settings.contains("geheim"));
		host.run("llm-gateway set registry/password");

		int old = host.port;
		int moved = Host.freePort();
		assertContains(host.run("llm-gateway set port " + moved), "gilt nach Neustart des Dienstes (service restart llm-gateway)");
		assertEquals(503, Host.send(forwarder() + "/models", null, null).statusCode());
		host.run("service restart llm-gateway");
		assertEquals(503, awaitAnswer(503, "http://127.0.0.1:" + moved + "/v1/models", null).statusCode());
		host.run("llm-gateway set port " + old);
		host.run("service restart llm-gateway");
		assertEquals(503, awaitAnswer(503, forwarder() + "/models", null).statusCode());
	}

	@Test
	@Order(3)
	void forwarderCutsRefusedClientsAndPortZeroLeavesTheDesktopPath() throws Exception {
		// The host refuses 127.0.0.2: the port answers 127.0.0.1, and a client from 127.0.0.2 is cut without an answer.
		assertEquals(503, Host.send(forwarder() + "/models", null, null).statusCode());
		try (Socket refused = new Socket("127.0.0.1", host.port, InetAddress.getByName("127.0.0.2"), 0)) {
			refused.setSoTimeout(5000);
			refused.getOutputStream().write("GET /v1/models HTTP/1.1\r\nHost: synapse\r\n\r\n".getBytes(StandardCharsets.UTF_8));
			int answer;
			try {
				answer = refused.getInputStream().read();
			} catch (SocketException reset) {
				answer = -1;
			}
			assertEquals(-1, answer);
		}

		host.run("llm-gateway set port 0");
		host.run("service restart llm-gateway");
		assertThrows(ConnectException.class, () -> Host.send(forwarder() + "/models", null, null));
		assertContains(Host.send(desktop("/llm/v1/models"), null, null).body(), "gateway_not_running");
		host.run("llm-gateway set port " + host.port);
		host.run("service restart llm-gateway");
		assertEquals(503, awaitAnswer(503, forwarder() + "/models", null).statusCode());
	}

	@Test
	@Order(4)
	void startBuildsTheBundleAndReportsStatusCheckAndLogs() throws Exception {
		assertContains(host.run("llm-gateway start"), "Baue synapse-llm-gateway:1.0.0 aus dem Modulpaket",
				"Step 1/", "Gestartet: synapse-llm-gateway-blue (1.0.0).");
		assertContains(host.run("llm-gateway status"), "Adresse für Clients: http(s)://<synapse-desktop>/llm/v1",
				"Adresse für Clients: http://<synapse>:" + host.port + "/v1", "Docker: 24.0-standin",
				"* synapse-llm-gateway-blue  1.0.0  läuft  http://127.0.0.1:", "Laufende Anfragen: 0");
		assertContains(host.run("llm-gateway check"), "Verfügbar: 1.0.0 · läuft: 1.0.0 (aktuell)");
		assertContains(host.run("llm-gateway logs 5"), "LLM-Gateway 1.0.0 (synapse-llm-gateway-blue) lauscht");
		assertContains(host.run("llm-gateway start"), "Läuft bereits: synapse-llm-gateway-blue (1.0.0).");
		assertEquals(401, Host.send(forwarder() + "/models", null, null).statusCode());
	}

	@Test
	@Order(5)
	void providersModelsGatewaysRulesKeysAndClientRequests() throws Exception {
		assertContains(host.run("llm-gateway provider add p " + providerUrl + " secret"), "Provider 1 angelegt: p");
		assertContains(host.run("llm-gateway provider test 1"), "{\"reachable\":true,\"models\":3,\"error\":null}");
		assertContains(host.run("llm-gateway provider fetch 1"), "\"found\":3", "\"added\":3");
		assertContains(host.run("llm-gateway providers"), "p     " + providerUrl + "  true     true");
		host.run("llm-gateway api PUT /admin/models/1 {\"inputMicrosPerMtok\": 2000000, \"outputMicrosPerMtok\": 4000000}");
		assertContains(host.run("llm-gateway models 1"), "1   1           m1       2000000             4000000");
		assertContains(host.run("llm-gateway gateways"), "(keine)");
		host.run("llm-gateway api POST /admin/gateways {\"name\":\"fast\",\"strategy\":\"priority\",\"targets\":"
				+ "[{\"providerId\":1,\"modelId\":\"m2\",\"weight\":1,\"enabled\":true,\"sort\":0}]}");
		assertContains(host.run("llm-gateway gateways"), "fast  priority");
		host.run("llm-gateway api POST /admin/rules {\"name\":\"later\",\"sort\":50}");
		host.run("llm-gateway api POST /admin/rules {\"name\":\"first\",\"sort\":5}");
		String rules = host.run("llm-gateway rules");
		assertTrue(rules.matches("(?s).*first.*later.*"), rules);

		token = host.run("llm-gateway key add k").replaceAll("(?s).*Schlüssel \\(nur jetzt sichtbar\\): (\\S+).*", "$1");
		assertContains(host.run("llm-gateway keys"), "k     " + token.substring(0, 10));
		HttpResponse<String> direct = Host.send(forwarder() + "/chat/completions", token, "{\"model\":\"m1\",\"messages\":[]}");
		assertEquals(200, direct.statusCode());
		assertContains(direct.body(), "\"model\":\"m1\"", "Bearer secret");
		assertContains(Host.send(forwarder() + "/chat/completions", token, "{\"model\":\"fast\"}").body(), "\"model\":\"m2\"");
		HttpResponse<String> streamed = Host.send(desktop("/llm/v1/chat/completions"), token, "{\"model\":\"m1\",\"stream\":true}");
		assertContains(streamed.headers().firstValue("Content-Type").orElse(""), "text/event-stream");
		assertContains(streamed.body(), "data: {\"model\":\"m1\",\"n\":1}", "data: [DONE]");
		assertContains(Host.send(desktop("/llm/v1/models"), token, null).body(), "\"id\":\"slow\"", "\"id\":\"fast\"");
		assertTrue(host.run("llm-gateway keys").matches("(?s).*k     " + token.substring(0, 10) + "  true  .* 1\\d{12}.*"));

		String old = token;
		token = host.run("llm-gateway key rotate 1").replaceAll("(?s).*sichtbar\\): (\\S+).*", "$1");
		assertEquals(401, Host.send(forwarder() + "/models", old, null).statusCode());
		assertEquals(200, Host.send(forwarder() + "/models", token, null).statusCode());
		host.run("llm-gateway key add weg");
		assertContains(host.run("llm-gateway key delete 2"), "{\"deleted\":2}");
		assertContains(host.run("llm-gateway provider add weg http://127.0.0.1:1/v1"), "Provider 2 angelegt");
		assertContains(host.run("llm-gateway provider delete 2"), "{\"deleted\":2}");
		assertContains(host.run("llm-gateway provider test"), "Fehler: Aufruf: Id fehlt");
	}

	@Test
	@Order(6)
	void requestLogCancelAndStats() throws Exception {
		assertContains(host.run("llm-gateway log 2"), "done    TestApp/1  m1               p         1500");
		// The first piece of a streamed answer arrives through the forwarder while the provider holds the rest.
		Iterator<String> pieces = Host.send(forwarder() + "/chat/completions", token, "{\"model\":\"slow\",\"stream\":true}",
				HttpResponse.BodyHandlers.ofLines()).body().iterator();
		assertEquals("data: {\"model\":\"slow\",\"n\":1}", pieces.next());
		assertContains(host.run("llm-gateway status"), "Laufende Anfragen: 1");
		assertContains(host.run("llm-gateway cancel all"), "{\"canceled\":1}");
		pieces.forEachRemaining(piece -> { });
		assertContains(host.run("llm-gateway log 1"), "canceled  TestApp/1  slow");
		assertContains(host.run("llm-gateway cancel 1"), "{\"canceled\":false}");

		CompletableFuture<HttpResponse<String>> waiting = later("{\"model\":\"slow\"}");
		String id = awaitRunning();
		assertContains(host.run("llm-gateway status"), "Laufende Anfragen: 1");
		assertContains(host.run("llm-gateway cancel " + id), "{\"canceled\":true}");
		HttpResponse<String> cut = waiting.get(5, TimeUnit.SECONDS);
		assertEquals(503, cut.statusCode());
		assertContains(cut.body(), "Die Anfrage wurde abgebrochen.");
		assertTrue(host.run("llm-gateway log 1").matches("(?s).*\\n" + id + " +canceled +TestApp/1 +slow .*"));
		assertContains(host.run("llm-gateway stats"), "\"requests\":5", "\"total_tokens\":4500");
	}

	@Test
	@Order(7)
	void apiPassesAnyAdminCall() {
		assertContains(host.run("llm-gateway api get /admin/status"), "\"version\":\"1.0.0\"",
				"\"instance\":\"synapse-llm-gateway-blue\"");
		assertContains(host.run("llm-gateway api GET /admin/nichts"), "Fehler: Unbekannt: GET /admin/nichts");
		assertContains(host.run("llm-gateway api PUT /admin/providers/99 {}"), "Fehler: Nicht gefunden: providers/99");
	}

	@Test
	@Order(8)
	void containerTabShowsStateRunsActionsAndEditsSettings() throws Exception {
		host.run("open llm-gateway");
		assertContains(host.run("show"), "Label [llm-address] Clients: http(s)://<synapse-desktop>/llm/v1",
				"Label [llm-state] Docker 24.0-standin (linux) · aktiv: synapse-llm-gateway-blue",
				"● synapse-llm-gateway-blue | 1.0.0 | läuft");
		host.run("click Auf neue Fassung prüfen");
		host.run("click llm-logs");
		host.run("click llm-start");
		assertContains(host.run("show"), "Verfügbar: 1.0.0 · läuft: 1.0.0", "LLM-Gateway 1.0.0 (synapse-llm-gateway-blue)",
				"Läuft bereits: synapse-llm-gateway-blue");
		host.run("click llm-stop");
		assertContains(host.run("show"), "1 Container gestoppt.");
		host.run("click llm-update");
		assertContains(host.run("show"), "Gestartet: synapse-llm-gateway-blue (1.0.0).");

		host.run("pick llm-settings registry/password");
		host.run("activate llm-settings");
		assertContains(host.run("show"), "Dialog Einstellung ändern", "TextField [llm-setting-value] registry/password: []");
		host.run("click Abbrechen");
		host.run("pick llm-settings path");
		host.run("activate llm-settings");
		assertContains(host.run("show"), "TextField [llm-setting-value] path: [/llm]");
		host.run("type llm-setting-value /llm2");
		host.run("click llm-setting-save");
		assertEquals(200, Host.send(desktop("/llm2/v1/models"), token, null).statusCode());
		assertEquals(404, Host.send(desktop("/llm/v1/models"), token, null).statusCode());
		host.run("llm-gateway set path /llm");
	}

	@Test
	@Order(9)
	void providerTabAddsChecksEditsTestsFetchesAndDeletes() {
		host.run("click llm-tab-providers");
		assertContains(host.run("show"), "p | " + providerUrl + " | ••• | EUR | 1800 s | 0 / ∞ | ja");
		host.run("click llm-providers-new");
		host.run("type llm-provider-name q");
		host.run("type llm-provider-url ftp://x");
		host.run("click llm-providers-save");
		assertContains(host.run("show"), "[llm-providers-problem] Die Base-URL beginnt mit http:// oder https://.");
		host.run("type llm-provider-url http://127.0.0.1:1/v1");
		host.run("type llm-provider-timeout 2");
		host.run("click llm-providers-save");
		assertContains(host.run("show"), "[llm-providers-problem] Der Timeout liegt zwischen 5 und 3600 Sekunden.");
		host.run("type llm-provider-timeout 60");
		assertContains(host.run("click llm-providers-save"), "[ok] Gespeichert.");
		String q = rowId(host.run("show"), "q | http://127.0.0.1:1/v1 | — | EUR | 60 s");

		host.run("pick llm-providers-table " + q);
		host.run("click Testen");
		assertContains(host.run("show"), "q | http://127.0.0.1:1/v1 | — | EUR | 60 s | 0 / ∞ | nein – java.net.ConnectException");
		host.run("pick llm-providers-table 1");
		host.run("click Modelle holen");
		assertContains(host.run("show"), "[llm-providers-state] 3 Modelle gefunden, 0 neu");

		host.run("pick llm-providers-table " + q);
		host.run("click llm-providers-edit");
		assertContains(host.run("show"), "Dialog Provider „q“ bearbeiten", "API-Key (leer = unverändert): []");
		host.run("type llm-provider-name q2");
		host.run("click llm-providers-save");
		assertContains(host.run("show"), "q2 | http://127.0.0.1:1/v1 | — | EUR | 60 s");
		host.run("pick llm-providers-table " + q);
		host.run("click llm-providers-delete");
		host.run("click llm-providers-delete-yes");
		assertFalse(host.run("show").contains("q2 |"));
	}

	@Test
	@Order(10)
	void modelTabShowsPricesAndAddsAModel() {
		host.run("click llm-tab-models");
		assertContains(host.run("show"), "p | m1 |  | 2 EUR | 4 EUR | — | fetched");
		host.run("click llm-models-new");
		assertContains(host.run("show"), "Select [llm-model-provider] Provider: <1>", "Preis Eingabe (EUR/Mio. Tokens)");
		host.run("type llm-model-id m9");
		host.run("type llm-model-in 0,50");
		host.run("click llm-models-save");
		assertContains(host.run("show"), "p | m9 |  | 0,5 EUR | 0 EUR | — | manual");
	}

	@Test
	@Order(11)
	void gatewayTabEditsStrategyContentsAndTargets() {
		host.run("click llm-tab-gateways");
		assertContains(host.run("show"), "fast | Priorität (Reihenfolge) | request | ≤ 3 |  | alles | p · m2 · w1");
		host.run("click llm-gateways-new");
		host.run("type llm-gateway-name g2");
		host.run("choose llm-gateway-strategy least_busy");
		assertContains(host.run("show"), "Das Ziel mit den wenigsten gerade laufenden Anfragen zuerst.");
		host.run("type llm-gateway-attempts 11");
		host.run("click llm-gateways-save");
		assertContains(host.run("show"), "[llm-gateways-problem] Max. Versuche liegt zwischen 1 und 10.");
		host.run("type llm-gateway-attempts 2");
		for (String model : new String[] {"m1", "m2", "m3"}) {
			host.run("click llm-gateway-target-add");
		}
		host.run("type llm-target-model-0 m1");
		host.run("type llm-target-model-1 m2");
		host.run("type llm-target-model-2 m3");
		host.run("click nach unten");
		host.run("click llm-target-delete-2");
		host.run("tick llm-gateway-accepts-all");
		host.run("tick llm-gateway-accepts-image");
		host.run("click llm-gateways-save");
		assertContains(host.run("show"), "g2 | Wenigste laufende Anfragen | request | ≤ 2 |  | Text, Bilder | p · m2 · w1; p · m1 · w1");
	}

	@Test
	@Order(12)
	void keyTabChecksDateAndShowsNewAndRotatedTokenOnce() throws Exception {
		host.run("click llm-tab-keys");
		host.run("click llm-keys-new");
		host.run("type llm-key-name k2");
		host.run("type llm-key-expires 2099-13-01");
		host.run("click llm-keys-save");
		assertContains(host.run("show"), "[llm-keys-problem] Das Ablaufdatum hat die Form JJJJ-MM-TT.");
		host.run("type llm-key-expires 2099-01-31");
		host.run("type llm-key-rate 60");
		host.run("type llm-key-budget 5");
		host.run("type llm-key-models m1, m2");
		host.run("choose llm-key-default p1");
		host.run("click llm-keys-save");
		String shown = host.run("show");
		assertContains(shown, "Dialog Schlüssel – nur jetzt sichtbar", "k2 | sk-gw-");
		String fresh = shown.replaceAll("(?s).*TextArea \\[llm-token\\] (\\S+).*", "$1");
		assertEquals(200, Host.send(forwarder() + "/models", fresh, null).statusCode());
		host.run("click llm-token-close");
		assertContains(host.run("show"), "| 60 Anfragen · ∞ Tokens | 5 | Provider p | nie");

		host.run("pick llm-keys-table " + rowId(host.run("show"), "k2 |"));
		host.run("click Rotieren");
		String rotated = host.run("show").replaceAll("(?s).*TextArea \\[llm-token\\] (\\S+).*", "$1");
		assertEquals(401, Host.send(forwarder() + "/models", fresh, null).statusCode());
		assertEquals(200, Host.send(forwarder() + "/models", rotated, null).statusCode());
		host.run("click llm-token-close");
	}

	@Test
	@Order(13)
	void ruleTabChecksValuesAndSavesConditions() {
		host.run("click llm-tab-rules");
		host.run("click llm-rules-new");
		host.run("type llm-rule-name r2");
		host.run("choose llm-rule-phase post");
		assertContains(host.run("show"), "Select [llm-rule-action] Aktion: <rewrite> {rewrite=Modell umschreiben | block=Abweisen}");
		host.run("click llm-rules-save");
		assertContains(host.run("show"), "[llm-rules-problem] Das neue Modell fehlt.");
		host.run("type llm-rule-rewrite m2");
		host.run("click llm-rule-condition-add");
		host.run("click llm-rules-save");
		assertContains(host.run("show"), "[llm-rules-problem] Eine Bedingung hat keinen Wert.");
		host.run("choose llm-cond-op-0 contains");
		host.run("type llm-cond-value-0 gpt");
		host.run("click llm-rules-save");
		assertContains(host.run("show"), "100 | r2 | post | Modell enthält gpt | Modell → m2 · Stopp | nie");
	}

	@Test
	@Order(14)
	void logTabFiltersShowsDetailsCancelsAndPolls() throws Exception {
		host.run("click llm-tab-log");
		String all = host.run("show");
		assertContains(all, "| canceled | TestApp/1 | slow | p |", "| done | TestApp/1 | fast → m2 | p | 1500 |",
				"[llm-log-stats] Letzte 6 Stunden: 5 Anfragen, 0 Fehler");
		host.run("pick llm-log-table " + rowId(all, "| done |"));
		host.run("choose llm-log-status canceled");
		String canceled = host.run("show");
		assertContains(canceled, "[llm-log-stats] Letzte 6 Stunden: 5 Anfragen, 0 Fehler");
		assertFalse(canceled.contains("| done |"), canceled);
		String id = rowId(canceled, "| canceled |");
		host.run("pick llm-log-table " + id);
		host.run("click llm-log-details");
		assertContains(host.run("show"), "Dialog Anfrage " + id, "\"requested_model\": \"slow\"", "\"status\": \"canceled\"");
		host.run("click Schließen");
		host.run("choose llm-log-status \"\"");
		host.run("type llm-log-query fast");
		host.run("submit llm-log-query");
		String fast = host.run("show");
		assertContains(fast, "| done | TestApp/1 | fast → m2 |");
		assertFalse(fast.contains("| slow |"), fast);
		host.run("type llm-log-query ");
		host.run("submit llm-log-query");

		CompletableFuture<HttpResponse<String>> waiting = later("{\"model\":\"slow\"}");
		awaitRunning();
		host.run("click Alle laufenden abbrechen");
		assertEquals(503, waiting.get(5, TimeUnit.SECONDS).statusCode());
		assertContains(host.run("show"), "[llm-log-stats] Letzte 6 Stunden: 6 Anfragen, 0 Fehler");

		Host.send(forwarder() + "/chat/completions", token, "{\"model\":\"m2\"}");
		assertContains(await("show", shown -> shown.contains("| done | TestApp/1 | m2 | p |"), 15_000), "| done | TestApp/1 | m2 | p |");
		host.run("close");
	}

	@Test
	@Order(15)
	void updateSwitchesBlueGreenAndKeepsRecords() throws Exception {
		version("1.1.0");
		assertContains(host.run("llm-gateway check"), "Verfügbar: 1.1.0 · läuft: 1.0.0 → 'llm-gateway update'");
		assertContains(host.run("llm-gateway update"), "Gewechselt: synapse-llm-gateway-blue (1.0.0) → synapse-llm-gateway-green (1.1.0)");
		assertContains(Host.send(forwarder() + "/chat/completions", token, "{\"model\":\"m1\"}").body(), "Bearer secret");
		assertContains(awaitOneContainer(), "* synapse-llm-gateway-green  1.1.0  läuft");
		assertContains(host.run("llm-gateway update"), "Fassung 1.1.0 läuft bereits (synapse-llm-gateway-green).");

		// The old colour answers a request that waits at the provider before it goes; the new one logs it.
		host.run("llm-gateway set drainSeconds 30");
		CompletableFuture<HttpResponse<String>> waiting = later("{\"model\":\"slow\"}");
		String id = awaitRunning();
		assertContains(host.run("llm-gateway update --force"), "→ synapse-llm-gateway-blue (1.1.0)");
		HttpResponse<String> answered = waiting.get(40, TimeUnit.SECONDS);
		assertEquals(200, answered.statusCode());
		assertContains(answered.body(), "\"model\":\"slow\"");
		assertContains(awaitOneContainer(), "* synapse-llm-gateway-blue  1.1.0  läuft");
		assertTrue(engineLine("synapse-llm-gateway-green: Anfrage " + id + " slow → p: done")
				< engineLine("Container synapse-llm-gateway-green entfernt"));
		assertTrue(host.run("llm-gateway log 1").matches("(?s).*\\n" + id + " +done +TestApp/1 +slow .*"));
		host.run("llm-gateway set drainSeconds 5");
	}

	@Test
	@Order(16)
	void failedLaunchKeepsTheOldAndPullsFallBack() throws Exception {
		host.run("llm-gateway set env LLM_ADMIN_TOKEN=");
		assertContains(host.run("llm-gateway update --force"), "Fehler: Der Container hat keinen Port veröffentlicht.");
		host.run("llm-gateway set env");
		assertContains(host.run("llm-gateway status"), "* synapse-llm-gateway-blue  1.1.0  läuft");
		assertFalse(host.run("llm-gateway status").contains("green"));
		assertEquals(200, Host.send(forwarder() + "/models", token, null).statusCode());

		Path pushed = Files.createDirectories(dir.resolve("registry/acme/gw/latest"));
		Files.writeString(pushed.resolve("Dockerfile"), "FROM scratch\n");
		Files.writeString(pushed.resolve("llm-gateway.properties"), "version=2.0.0\n");
		host.run("llm-gateway set image acme/gw");
		host.run("llm-gateway set registry/user u");
		assertContains(host.run("llm-gateway check"), "Verfügbar: 2.0.0");
		assertTrue(host.engineLog.contains("Anmeldung an der Registry für acme/gw"));
		assertContains(host.run("llm-gateway update"), "→ synapse-llm-gateway-", "(2.0.0); die alte Fassung");
		Files.delete(pushed.resolve("Dockerfile"));
		Files.delete(pushed.resolve("llm-gateway.properties"));
		assertContains(host.run("llm-gateway update --force"), "Holen nicht möglich (Image acme/gw:latest holen: manifest for acme/gw:latest not found",
				"(2.0.0); die alte Fassung");
		host.run("llm-gateway set image none/such");
		assertContains(host.run("llm-gateway check"), "Fehler: Image none/such:latest holen: manifest for none/such:latest not found");
		host.run("llm-gateway set image");
		host.run("llm-gateway set registry/user");
	}

	@Test
	@Order(17)
	void stopAndStartAgain() throws Exception {
		awaitOneContainer();
		assertContains(host.run("llm-gateway stop"), "1 Container gestoppt.");
		assertEquals(503, Host.send(forwarder() + "/models", token, null).statusCode());
		assertContains(host.run("llm-gateway stop"), "Es lief kein Container.");
		assertContains(host.run("llm-gateway start"), "Gestartet: synapse-llm-gateway-");
		assertEquals(200, Host.send(forwarder() + "/models", token, null).statusCode());

		// The container ends without the module: the desktop path can't reach it.
		DockerClient docker = new DockerClient(DockerConnection.opener("unix://" + dir.resolve("docker.sock"), null));
		for (Map<String, Object> container : docker.containers(Deployer.LABEL + "=1")) {
			docker.stop(String.valueOf(container.get("Id")), 0);
		}
		HttpResponse<String> unreachable = Host.send(desktop("/llm/v1/models"), token, null);
		assertEquals(502, unreachable.statusCode());
		assertContains(unreachable.body(), "Gateway nicht erreichbar", "\"code\":\"gateway_unreachable\"");
		assertContains(host.run("llm-gateway start"), "Gestartet: synapse-llm-gateway-");
	}

	@Test
	@Order(18)
	void dockerOverTcp() throws Exception {
		int port = Host.freePort();
		try (DockerEngine tcp = new DockerEngine("tcp://127.0.0.1:" + port, dir.resolve("tcp"), dir.resolve("registry"), line -> { })) {
			host.run("llm-gateway set docker/endpoint tcp://127.0.0.1:" + port);
			assertContains(host.run("llm-gateway status"), "Docker: 24.0-standin", "Kein Container – 'llm-gateway start'.");
		} finally {
			host.run("llm-gateway set docker/endpoint unix://" + dir.resolve("docker.sock"));
		}
	}

	@Test
	@Order(19)
	void autoUpdateTimerSwitchesToTheNewVersion() throws Exception {
		version("1.2.0");
		host.run("llm-gateway set autoUpdateMinutes 1");
		// The module's timer ticks every minute from the host's start.
		long deadline = System.currentTimeMillis() + 150_000;
		while (host.console.stream().noneMatch(l -> l.contains("Gewechselt:") && l.contains("(1.2.0)"))
				&& System.currentTimeMillis() < deadline) {
			Host.sleep(500);
		}
		assertTrue(host.run("llm-gateway status").matches("(?s).*\\* synapse-llm-gateway-\\w+  1\\.2\\.0  läuft.*"));
	}

	@Test
	@Order(20)
	void moduleStartedAgainAttachesTheRunningContainer() throws Exception {
		host.restart();
		assertEquals(200, awaitAnswer(200, forwarder() + "/models", token).statusCode());
	}

	@Test
	@Order(21)
	void othersGetHelpButNothingElse() throws Exception {
		try (Host guest = new Host(Files.createDirectories(dir.resolve("guest")), "gast", Map.of())) {
			assertContains(guest.run("llm-gateway help"), "llm-gateway status");
			assertContains(guest.run("llm-gateway status"), "Fehler: Das LLM-Gateway verwalten nur Administratoren.");
			guest.run("open llm-gateway");
			String window = guest.run("show");
			assertContains(window, "Label Das LLM-Gateway verwalten nur Administratoren.");
			assertFalse(window.contains("llm-tabs"));
		}
	}
}
