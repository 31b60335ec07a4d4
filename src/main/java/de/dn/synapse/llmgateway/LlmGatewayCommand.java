/*
 * Implements the administrator shell command for the LLM gateway. run sends the first argument to
 * a subcommand. Container lifecycle work goes to the Deployer, settings go to GatewaySettings, and
 * a changed path is reapplied through DesktopRoute. The admin-API subcommands take a GatewayClient
 * from the deployer and print its answers either as aligned tables or as JSON. Missing arguments
 * raise IllegalArgumentException with a usage text built by need.
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.server.Admins;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.shell.ShellCommands;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Shell-Befehl {@code llm-gateway …}. */
final class LlmGatewayCommand {

	static final String USAGE =
			"llm-gateway status|start|stop|update|check|logs|settings|set|providers|provider|models|gateways|keys|key|rules|log|cancel|stats|api …";

	private final Deployer deployer;
	private final GatewaySettings settings;
	private final DesktopRoute route;

	LlmGatewayCommand(Deployer deployer, GatewaySettings settings, DesktopRoute route) {
		this.deployer = deployer;
		this.settings = settings;
		this.route = route;
	}

	ShellCommands.Command command() {
		return new ShellCommands.Command("llm-gateway", USAGE,
				"LLM-Gateway im eigenen Docker-Container: starten, aktualisieren, Provider, Gateways, Schlüssel, Protokoll; 'llm-gateway help' zeigt alles",
				this::run);
	}

	/**
	 * Returns 0 on success and 1 when the caller is refused, the subcommand is unknown or a
	 * setting is rejected. Other failures leave as exceptions.
	 */
	int run(List<String> args, ShellCommands.Context context, CommandShell.Output out) throws Exception {
		if (args.isEmpty() || args.get(0).equals("help") || args.get(0).equals("--help")) {
			help(out);
			return 0;
		}
		// The admin check comes after the help branch, so anyone may see the help but only
		// administrators reach a subcommand.
		if (!Admins.isAdmin(context.kernel().registry(), context.user())) {
			out.error("Das LLM-Gateway verwalten nur Administratoren.");
			return 1;
		}
		String sub = args.get(0);
		// rest holds the arguments after the subcommand name, so rest.get(0) is the first
		// parameter of that subcommand.
		List<String> rest = args.subList(1, args.size());
		switch (sub) {
			case "status" -> status(out);
			case "start" -> out.line(deployer.start(out::line));
			case "stop" -> out.line(deployer.stop());
			// --force counts wherever it appears among the remaining arguments.
			case "update" -> out.line(deployer.update(rest.contains("--force"), out::line));
			case "check" -> {
				String available = deployer.available(out::line);
				Deployer.Instance active = deployer.active();
				// "(aktuell)" appears only when an instance is active and its version string
				// equals the available one exactly. With no active container the update hint is
				// shown.
				out.line("Verfügbar: " + available + " · läuft: "
						+ (active == null ? "nichts" : active.version())
						+ (active != null && active.version().equals(available) ? " (aktuell)" : " → 'llm-gateway update'"));
			}
			// Shows the last 100 lines by default. A non-numeric count makes parseInt throw
			// NumberFormatException.
			case "logs" -> out.line(deployer
					.logs(rest.isEmpty() ? 100 : Integer.parseInt(rest.get(0))).stripTrailing());

			case "settings" -> settings.shown().forEach((name, value) ->
					out.line(String.format("%-18s %s", name, value)));
			case "set" -> {
				need(rest, 1, "llm-gateway set <name> [wert]");
				// The value is every remaining word joined by single spaces, so "set image a b"
				// stores "a b". With no value the empty string is passed. A non-null return is an
				// error text.
				String problem = settings.set(rest.get(0), rest.size() > 1 ? String.join(" ", rest.subList(1, rest.size())) : "");
				if (problem != null) {
					out.error(problem);
					return 1;
				}
				// port and bind are only read when the service starts, which is why the restart
				// hint is appended for exactly these two names.
				out.line(rest.get(0) + " gesetzt"
						+ (rest.get(0).equals("port") || rest.get(0).equals("bind")
								? " – gilt nach Neustart des Dienstes (service restart llm-gateway)" : ""));
				// A new path is reapplied at once. apply returns an error text or null, and an
				// empty current path afterwards means the desktop route was removed.
				if (rest.get(0).equals("path")) {
					String routed = route.apply();
					out.line(routed != null ? "Fehler: " + routed
							: route.current().isEmpty() ? "Nicht mehr am Desktop-Port erreichbar."
							: "Jetzt auch unter <synapse-desktop>" + route.current() + "/v1");
				}
			}

			case "providers" -> table(out, client().list("/admin/providers"),
					"id", "name", "baseUrl", "enabled", "available", "maxConcurrency", "running", "waiting");
			case "provider" -> provider(rest, out);
			// With an argument, the models of that provider id are listed; the id goes into the
			// path unchanged.
			case "models" -> table(out, client().list(rest.isEmpty() ? "/admin/models"
							: "/admin/providers/" + rest.get(0) + "/models"),
					"id", "providerId", "modelId", "inputMicrosPerMtok", "outputMicrosPerMtok", "enabled");
			case "gateways" -> table(out, client().list("/admin/gateways"),
					"id", "name", "strategy", "modelMode", "failover", "enabled");
			case "keys" -> table(out, client().list("/admin/keys"),
					"id", "name", "keyPrefix", "enabled", "ratePerMin", "monthlyBudgetMicros", "lastUsedAt");
			case "key" -> key(rest, out);
			case "rules" -> table(out, client().list("/admin/rules"),
					"id", "sort", "name", "phase", "action", "enabled", "hitCount");
			// The limit defaults to 20 and is passed through as typed.
			case "log" -> table(out, client().list("/admin/requests?limit="
							+ (rest.isEmpty() ? "20" : rest.get(0))),
					"id", "status", "app", "requested_model", "provider", "total_tokens", "total_ms", "error");
			case "cancel" -> {
				need(rest, 1, "llm-gateway cancel <id>|all");
				// "all" cancels every running request in one call; anything else is taken as a
				// single request id.
				out.line(Json.write(rest.get(0).equals("all")
						? client().map("POST", "/admin/requests/cancel-running", null)
						: client().map("POST", "/admin/requests/" + rest.get(0) + "/cancel", null)));
			}
			case "stats" -> out.line(Json.write(
					client().get("/admin/stats" + (rest.contains("--all") ? "?all=1" : ""))));

			case "api" -> {
				// rohes Durchreichen: jede Admin-API-Funktion erreichbar (llm-gateway api GET /admin/…)
				need(rest, 2, "llm-gateway api <GET|POST|PUT|DELETE> </admin/…> [json]");
				// The JSON body is cut from the raw argument text rather than from the split
				// words, so its spacing stays intact. Everything after the first occurrence of the
				// path counts as the body. For example, "api POST /admin/gateways
				// {\"name\":\"x\"}" sends {"name":"x"}.
				String raw = context.rawArguments() == null ? "" : context.rawArguments();
				int at = raw.indexOf(rest.get(1));
				String body = at < 0 ? null : raw.substring(at + rest.get(1).length()).trim();
				// A path with nothing after it sends no body at all rather than an empty string.
				if (body != null && body.isEmpty()) {
					body = null;
				}
				// The method is upper-cased, so "api get /admin/stats" also works.
				out.line(Json.write(client().call(rest.get(0).toUpperCase(), rest.get(1), body)));
			}
			default -> {
				out.error("Unbekannt: " + sub + " – 'llm-gateway help'");
				return 1;
			}
		}
		return 0;
	}

	private void provider(List<String> rest, CommandShell.Output out) throws Exception {
		need(rest, 1, "llm-gateway provider add|test|fetch|delete …");
		switch (rest.get(0)) {
			case "add" -> {
				// Name and base address are required; the API key is only put into the body when a
				// fourth argument is given.
				need(rest, 3, "llm-gateway provider add <name> <adresse> [schlüssel]");
				Map<String, Object> body = new LinkedHashMap<>();
				body.put("name", rest.get(1));
				body.put("baseUrl", rest.get(2));
				if (rest.size() > 3) {
					body.put("apiKey", rest.get(3));
				}
				Map<String, Object> created = client().map("POST", "/admin/providers", body);
				out.line("Provider " + Editors.text(created.get("id")) + " angelegt: " + created.get("name"));
			}
			case "test" -> out.line(Json.write(client().map("POST",
					"/admin/providers/" + id(rest) + "/test", null)));
			case "fetch" -> out.line(Json.write(client().map("POST",
					"/admin/providers/" + id(rest) + "/fetch-models", null)));
			case "delete" -> out.line(Json.write(client().call("DELETE",
					"/admin/providers/" + id(rest), null)));
			default -> throw new IllegalArgumentException("llm-gateway provider add|test|fetch|delete …");
		}
	}

	private void key(List<String> rest, CommandShell.Output out) throws Exception {
		// Every key subcommand needs a second argument: the name for add, the id for rotate and
		// delete.
		need(rest, 2, "llm-gateway key add <name> | rotate <id> | delete <id>");
		switch (rest.get(0)) {
			// Das Token wird nur hier einmal ausgegeben.
			case "add" -> {
				Map<String, Object> created = client().map("POST", "/admin/keys", Map.of("name", rest.get(1)));
				out.line("Schlüssel (nur jetzt sichtbar): " + created.get("token"));
			}
			case "rotate" -> out.line("Neuer Schlüssel (nur jetzt sichtbar): "
					+ client().map("POST", "/admin/keys/" + id(rest) + "/rotate", null).get("token"));
			case "delete" -> out.line(Json.write(client().call("DELETE", "/admin/keys/" + id(rest), null)));
			default -> throw new IllegalArgumentException("llm-gateway key add|rotate|delete …");
		}
	}

	// ---- Status ----

	private void status(CommandShell.Output out) throws Exception {
		// Client addresses and the image source are printed before Docker is contacted, so they
		// still show when Docker is unreachable.
		for (String address : addresses(settings, route)) {
			out.line("Adresse für Clients: " + address);
		}
		// An empty image setting means the image is built from the module package; otherwise the
		// configured reference is shown.
		out.line("Image: " + (settings.get("image").isEmpty()
				? "aus dem Modulpaket gebaut (synapse-llm-gateway)" : settings.imageReference()));
		try {
			out.line("Docker: " + settings.docker().version());
		} catch (IOException e) {
			out.line("Docker: nicht erreichbar – " + e.getMessage());
			// When Docker does not answer, the method returns without listing instances.
			return;
		}
		List<Deployer.Instance> instances = deployer.instances();
		if (instances.isEmpty()) {
			out.line("Kein Container – 'llm-gateway start'.");
		}
		Deployer.Instance active = deployer.active();
		for (Deployer.Instance instance : instances) {
			// The active instance is marked with "*" by comparing container ids.
			boolean current = active != null && active.id().equals(instance.id());
			out.line((current ? "* " : "  ") + instance.name() + "  " + instance.version()
					+ "  " + (instance.running() ? "läuft" : "gestoppt")
					+ (instance.uri() == null ? "" : "  " + instance.uri()));
		}
		if (active != null && active.running()) {
			try {
				// Only a running active instance is asked for its load. It uses its own client
				// built from that instance's uri and the admin token, and a failure is printed
				// instead of thrown.
				Map<String, Object> status = new GatewayClient(active.uri(), settings.adminToken()).map("GET", "/admin/status", null);
				out.line("Laufende Anfragen: " + Editors.text(status.get("active"))
						+ (Boolean.TRUE.equals(status.get("draining")) ? " (beendet sich)" : ""));
			} catch (IOException e) {
				out.line("Gateway antwortet nicht: " + e.getMessage());
			}
		}
	}

	/**
	 * Wie Clients das Gateway erreichen: über den Desktop-Port, dann direkt über den eigenen Port.
	 */
	static List<String> addresses(GatewaySettings settings, DesktopRoute route) {
		// Lists the desktop route first and the gateway's own port second. With path /llm and port
		// 8480 both entries appear; with neither set, only the hint line appears.
		List<String> list = new ArrayList<>();
		if (!route.current().isEmpty()) {
			list.add("http(s)://<synapse-desktop>" + route.current() + "/v1"
					+ "   (z. B. http://localhost:8470" + route.current() + "/v1)");
		}
		// A port number of 0 or less means the gateway has no port of its own.
		if (settings.number("port") > 0) {
			list.add("http://<synapse>:" + settings.get("port") + "/v1");
		}
		if (list.isEmpty()) {
			list.add("keine – 'llm-gateway set path /llm' oder 'llm-gateway set port 8480'");
		}
		return list;
	}

	// ---- Helfer ----

	private GatewayClient client() throws IOException {
		return deployer.client();
	}

	private static String id(List<String> rest) {
		// The id is the second word, right after the sub-subcommand such as test or delete.
		need(rest, 2, "Id fehlt");
		return rest.get(1);
	}

	private static void need(List<String> rest, int count, String usage) {
		if (rest.size() < count) {
			throw new IllegalArgumentException("Aufruf: " + usage);
		}
	}

	/** Gibt die Zeilen als Tabelle aus; Spalten sind höchstens 40 Zeichen breit. */
	static void table(CommandShell.Output out, List<Map<String, Object>> rows, String... columns) {
		if (rows.isEmpty()) {
			out.line("(keine)");
			return;
		}
		// Each width is the larger of header and cell lengths, capped at 40. For example, a header
		// "name" with cells "a" and a 50-character value gives min(40, 50) = 40.
		int[] widths = new int[columns.length];
		for (int i = 0; i < columns.length; i++) {
			widths[i] = columns[i].length();
			for (Map<String, Object> row : rows) {
				widths[i] = Math.min(40, Math.max(widths[i], cell(row.get(columns[i])).length()));
			}
		}
		StringBuilder head = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			// Padding each column to width+2 leaves a two-space gap between columns; stripTrailing
			// removes the padding after the last one.
			head.append(String.format("%-" + (widths[i] + 2) + "s", columns[i]));
		}
		out.line(head.toString().stripTrailing());
		for (Map<String, Object> row : rows) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < columns.length; i++) {
				String value = cell(row.get(columns[i]));
				line.append(String.format("%-" + (widths[i] + 2) + "s",
						value.length() > 40 ? value.substring(0, 39) + "…" : value));
			}
			out.line(line.toString().stripTrailing());
		}
	}

	private static String cell(Object value) {
		if (value == null) {
			return "";
		}
		// Whole numbers that arrive as Double print without a fraction, so 3.0 becomes "3" while
		// 2.5 stays "2.5".
		if (value instanceof Double number && number == Math.rint(number)) {
			return Long.toString(number.longValue());   // ganze Zahlen ohne Nachkommastellen
		}
		return String.valueOf(value);
	}

	private static void help(CommandShell.Output out) {
		// Shown for no arguments, "help" or "--help", before the admin check, so
		// non-administrators can read it too.
		out.line("llm-gateway status               Container, Fassung, laufende Anfragen");
		out.line("llm-gateway start | stop         Gateway-Container starten / stoppen (laufende Anfragen enden zuerst)");
		out.line("llm-gateway check                neue Fassung im Registry? (holt das Image, wechselt nicht)");
		out.line("llm-gateway update [--force]     auf die neue Fassung wechseln – ohne Unterbrechung");
		out.line("llm-gateway logs [n]             Ausgabe des Containers");
		out.line("llm-gateway settings | set <name> <wert>   Docker-Adresse, Image, Port, …");
		out.line("llm-gateway providers | provider add <name> <adresse> [schlüssel] | provider test|fetch|delete <id>");
		out.line("llm-gateway models [provider-id] | gateways | rules");
		out.line("llm-gateway keys | key add <name> | key rotate <id> | key delete <id>");
		out.line("llm-gateway log [n] | cancel <id>|all | stats [--all]");
		out.line("llm-gateway api <METHOD> </admin/…> [json]   jede Funktion der Admin-API, z. B.");
		// The example shows that the JSON body follows the path directly, in the same form the api
		// branch cuts from the raw arguments.
		out.line("    llm-gateway api POST /admin/gateways {\"name\":\"schnell\",\"strategy\":\"least_busy\",\"targets\":[…]}");
	}

}
