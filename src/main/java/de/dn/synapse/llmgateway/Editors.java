/*
 * Builds the form editors for providers, models and keys. Each of the three static factories
 * matches the Factory signature: it reads an existing row map, or nothing for a new entry, into
 * text fields, checkboxes and selects, and returns an Editor. That Editor's form() lays the
 * widgets out, and its values() turns the current input back into a parameter map. Shared helpers
 * convert stored values to display text (text, amount, flag) and parse input back (required,
 * number, micros), throwing IllegalArgumentException with a readable German message on bad input.
 * The widgets are created once per call and captured by the anonymous Editor, so form() and
 * values() always work on the same fields.
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.ui.Forms;

import java.util.List;
import java.util.Map;

/** Gemeinsame Editoren für Provider, Modell, Schlüssel. */
final class Editors {

	/** Baut ein Formular zu vorhandenen Werten (null = Neuanlage). */
	interface Factory {

		/**
		 * A null existing means a new entry; lookups supply the provider and gateway lists that
		 * fill the selects and checkboxes.
		 */
		Editor open(Map<String, Object> existing, ListTab.Lookups lookups);
	}

	/** Ein offenes Formular: UI-Knoten + Umsetzung in die Parameter. */
	interface Editor {

		Component form();

		/** Die Formularwerte; wirft bei ungültiger Eingabe eine IllegalArgumentException mit lesbarer Meldung. */
		Map<String, Object> values();
	}

	private Editors() {
	}

	// ----- Werte lesen -----

	static String text(Object value) {
		// Null becomes the empty string, and a whole-number Double drops its fraction, so 1800.0
		// shows as "1800"; any other value goes through String.valueOf, so 0.5 stays "0.5".
		return value == null ? "" : value instanceof Double d && d == Math.rint(d)
				? Long.toString(d.longValue()) : String.valueOf(value);
	}

	static long id(Object value) {
		// Numbers are truncated with longValue; anything else is parsed as decimal text and throws
		// NumberFormatException if it is not one.
		return value instanceof Number number ? number.longValue() : Long.parseLong(String.valueOf(value));
	}

	static boolean flag(Object value, boolean fallback) {
		// Only a real Boolean counts; a missing value or any other type, even the string "true",
		// yields the fallback.
		return value instanceof Boolean b ? b : fallback;
	}

	/** Ganze Zahl: leer → fallback, sonst >= 0. */
	static Integer number(TextField field, String what, Integer fallback) {
		// Input is trimmed, and empty input returns the fallback unchanged, which may be null (as
		// for the context window).
		String raw = field.value().trim();
		if (raw.isEmpty())
			return fallback;
		try {
			// parseInt rejects decimals and values outside the int range as "not a whole number";
			// the negative-value exception is not a NumberFormatException, so it passes through
			// the catch unchanged.
			int value = Integer.parseInt(raw);
			if (value < 0)
				throw new IllegalArgumentException(what + " darf nicht negativ sein.");
			return value;
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(what + " ist keine ganze Zahl.");
		}
	}

	/** Geldbetrag (z. B. „0,50“) → Mikro-Einheiten; leer = 0. */
	static long micros(TextField field, String what) {
		// A comma is accepted as the decimal separator: "0,50" becomes "0.50", then 0.5 ×
		// 1_000_000 rounds to 500000 micros, with rounding absorbing binary fraction error.
		String raw = field.value().trim().replace(',', '.');
		if (raw.isEmpty())
			return 0;
		try {
			double value = Double.parseDouble(raw);
			if (value < 0)
				throw new IllegalArgumentException(what + " darf nicht negativ sein.");
			return Math.round(value * 1_000_000);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(what + " ist kein Betrag (z. B. 0,50).");
		}
	}

	/** Mikro-Einheiten → angezeigter Betrag mit Komma. */
	static String amount(Object micros) {
		// A non-number or zero shows as "0". Otherwise micros are divided by a million, trailing
		// zeros are stripped and the comma restored: 500000 gives "0,5". toPlainString keeps
		// 10000000 as "10" instead of the "1E+1" that stripTrailingZeros would produce.
		if (!(micros instanceof Number number) || number.doubleValue() == 0)
			return "0";
		java.math.BigDecimal value = java.math.BigDecimal.valueOf(number.doubleValue() / 1_000_000d).stripTrailingZeros();
		return value.toPlainString().replace('.', ',');
	}

	// ----- Formular-Bausteine -----

	/** Felder nebeneinander in einer Zeile. */
	static Box row(Component... children) {
		return Box.horizontal(children).gap(8).align("end");
	}

	static Label hint(String text) {
		return new Label(text).variant("muted");
	}

	static Select.Entry[] providers(ListTab.Lookups lookups) {
		// Each entry's value is the provider id as text and its label the name; the model editor
		// parses the chosen value back with Long.parseLong.
		return lookups.providers().stream().map(p -> new Select.Entry(text(p.get("id")), text(p.get("name"))))
				.toArray(Select.Entry[]::new);
	}

	/**
	 * A non-null noneLabel adds a leading entry with an empty value. except removes one gateway,
	 * compared through text() so that a Long 3 and a Double 3.0 match.
	 */
	static Select.Entry[] gateways(ListTab.Lookups lookups, String noneLabel, Object except) {
		var entries = new java.util.ArrayList<Select.Entry>();
		if (noneLabel != null)
			entries.add(new Select.Entry("", noneLabel));
		lookups.gateways().stream().filter(g -> except == null || !text(g.get("id")).equals(text(except)))
				.forEach(g -> entries.add(new Select.Entry(text(g.get("id")), text(g.get("name")))));
		return entries.toArray(Select.Entry[]::new);
	}

	/** Der Pflichtwert oder eine beantwortbare Meldung. */
	static String required(TextField field, String what) {
		// Returns the trimmed value, so surrounding spaces never reach the stored map.
		String value = field.value().trim();
		if (value.isEmpty())
			throw new IllegalArgumentException(what + " fehlt.");
		return value;
	}

	// ----- Provider -----

	static Editor provider(Map<String, Object> existing, ListTab.Lookups lookups) {
		// For a new provider the fields start at currency EUR, timeout 1800, max. parallel 0 and
		// enabled true.
		boolean create = existing == null;
		Map<String, Object> row = create ? Map.of() : existing;
		TextField name = Forms.field("Name", text(row.get("name")), "llm-provider-name");
		TextField baseUrl = Forms.field("Base-URL (…/v1)", text(row.get("baseUrl")), "llm-provider-url");
		// The key field always starts empty, even when editing, so the stored key is never shown.
		TextField apiKey = Forms.field(create ? "API-Key" : "API-Key (leer = unverändert)", "", "llm-provider-key").type("password");
		TextField currency = Forms.field("Währung", create ? "EUR" : text(row.get("currency")), "llm-provider-currency");
		TextField timeout = Forms.field("Timeout (s)", create ? "1800" : text(row.get("timeoutSeconds")), "llm-provider-timeout");
		TextField concurrency = Forms.field("Max. parallel", create ? "0" : text(row.get("maxConcurrency")), "llm-provider-parallel");
		TextField notes = Forms.field("Notiz", text(row.get("notes")), "llm-provider-notes");
		Checkbox enabled = Forms.checkbox("aktiv", flag(row.get("enabled"), true), "llm-provider-enabled");
		return new Editor() {
			public Component form() {
				return Box.vertical(name, baseUrl, apiKey,
						row(currency, timeout, concurrency, enabled),
						hint("Max. parallel: 0 = unbegrenzt; darüber warten Anfragen in einer Warteschlange."),
						notes).gap(10);
			}

			public Map<String, Object> values() {
				Map<String, Object> out = new java.util.LinkedHashMap<>();
				out.put("name", required(name, "Der Name"));
				String url = required(baseUrl, "Die Base-URL");
				if (!url.matches("(?i)https?://.+"))
					throw new IllegalArgumentException("Die Base-URL beginnt mit http:// oder https://.");
				out.put("baseUrl", url);
				// The key is not trimmed, and it is added only when something was typed, so saving
				// an edit with an empty field leaves the key out of the map.
				if (!apiKey.value().isEmpty())
					out.put("apiKey", apiKey.value());
				// A blank currency falls back to EUR; anything else is uppercased, so "usd" is
				// stored as "USD".
				out.put("currency", currency.value().trim().isEmpty() ? "EUR" : currency.value().trim().toUpperCase());
				// An empty field counts as 1800 and is then range-checked: "4" or "3601" fail, ""
				// passes as 1800.
				Integer seconds = number(timeout, "Der Timeout", 1800);
				if (seconds < 5 || seconds > 3600)
					throw new IllegalArgumentException("Der Timeout liegt zwischen 5 und 3600 Sekunden.");
				out.put("timeoutSeconds", seconds);
				out.put("maxConcurrency", number(concurrency, "Max. parallel", 0));
				out.put("notes", notes.value().trim());
				out.put("enabled", enabled.isChecked());
				return out;
			}
		};
	}

	// ----- Modell -----

	static Editor model(Map<String, Object> existing, ListTab.Lookups lookups) {
		boolean create = existing == null;
		// A new model needs a provider to preselect, so the editor fails before building any
		// widget when none exists.
		if (create && lookups.providers().isEmpty())
			throw new IllegalArgumentException("Zuerst einen Provider anlegen.");
		Map<String, Object> row = create ? Map.of() : existing;
		String preselect = create ? text(lookups.providers().get(0).get("id")) : text(row.get("providerId"));
		// Provider and model ID are only editable on creation; when editing, the stored values are
		// shown locked.
		Select provider = Forms.select("Provider", preselect, "llm-model-provider", providers(lookups)).enabled(create);
		TextField modelId = Forms.field("Modell-ID", text(row.get("modelId")), "llm-model-id").enabled(create);
		TextField label = Forms.field("Label", text(row.get("label")), "llm-model-label");
		// The currency label is taken once from the preselected provider when the form is built.
		String currency = lookups.currency(preselect);
		TextField input = Forms.field("Preis Eingabe (" + currency + "/Mio. Tokens)",
				amount(row.get("inputMicrosPerMtok")), "llm-model-in");
		TextField output = Forms.field("Preis Ausgabe (" + currency + "/Mio. Tokens)",
				amount(row.get("outputMicrosPerMtok")), "llm-model-out");
		TextField context = Forms.field("Kontextfenster (Tokens)", text(row.get("contextWindow")), "llm-model-context");
		Checkbox enabled = Forms.checkbox("aktiv", flag(row.get("enabled"), true), "llm-model-enabled");
		return new Editor() {
			public Component form() {
				return Box.vertical(provider, modelId, label, row(input, output), row(context, enabled),
						hint("Preise je Million Tokens in der Währung des Providers; daraus rechnet das Protokoll die Kosten."))
						.gap(10);
			}

			public Map<String, Object> values() {
				Map<String, Object> out = new java.util.LinkedHashMap<>();
				out.put("providerId", Long.parseLong(provider.value()));
				out.put("modelId", required(modelId, "Die Modell-ID"));
				out.put("label", label.value().trim());
				out.put("inputMicrosPerMtok", micros(input, "Der Eingabepreis"));
				out.put("outputMicrosPerMtok", micros(output, "Der Ausgabepreis"));
				// An empty context window is stored as null rather than 0.
				out.put("contextWindow", number(context, "Das Kontextfenster", null));
				out.put("enabled", enabled.isChecked());
				return out;
			}
		};
	}

	// ----- Schlüssel -----

	static Editor key(Map<String, Object> existing, ListTab.Lookups lookups) {
		boolean create = existing == null;
		Map<String, Object> row = create ? Map.of() : existing;
		@SuppressWarnings("unchecked")
		Map<String, Object> allow = row.get("allow") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
		@SuppressWarnings("unchecked")
		Map<String, Object> defaultTarget = row.get("defaultTarget") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
		TextField name = Forms.field("Name", text(row.get("name")), "llm-key-name");
		// For the three limits 0 means unlimited; new keys start at "0".
		TextField rate = Forms.field("Anfragen/Min (0 = ∞)", create ? "0" : text(row.get("ratePerMin")), "llm-key-rate");
		TextField tokens = Forms.field("Tokens/Min (0 = ∞)", create ? "0" : text(row.get("tokensPerMin")), "llm-key-tokens");
		TextField maxPerRequest = Forms.field("Max. Tokens/Anfrage (0 = ∞)", create ? "0" : text(row.get("maxTokensPerRequest")), "llm-key-max");
		TextField budget = Forms.field("Monatsbudget (Währung, 0 = ∞)", amount(row.get("monthlyBudgetMicros")), "llm-key-budget");
		// A stored expiry in epoch milliseconds is shown as a local date in the system time zone;
		// no value gives an empty field.
		TextField expires = Forms.field("Läuft ab (JJJJ-MM-TT, leer = nie)",
				row.get("expiresAt") instanceof Number millis ? java.time.LocalDate.ofInstant(
						java.time.Instant.ofEpochMilli(millis.longValue()), java.time.ZoneId.systemDefault()).toString() : "",
				"llm-key-expires");
		Checkbox enabled = Forms.checkbox("aktiv", flag(row.get("enabled"), true), "llm-key-enabled");
		List<?> selectedGateways = allow.get("gateways") instanceof List<?> l ? l : List.of();
		Map<String, Checkbox> gatewayBoxes = new java.util.LinkedHashMap<>();
		// One checkbox per known gateway, keyed by id text and checked when that id appears in
		// allow.gateways, compared via text().
		for (Map<String, Object> gateway : lookups.gateways()) {
			String id = text(gateway.get("id"));
			gatewayBoxes.put(id, Forms.checkbox(text(gateway.get("name")),
					selectedGateways.stream().anyMatch(s -> text(s).equals(id)), "llm-key-gw-" + id));
		}
		List<?> selectedModels = allow.get("models") instanceof List<?> l ? l : List.of();
		TextField models = Forms.field("Erlaubte Modelle (durch Komma, leer = alle)",
				String.join(", ", selectedModels.stream().map(Editors::text).toList()), "llm-key-models");
		// Target values carry a "g" or "p" prefix before the id, and the empty value means no
		// target; values() uses the prefix to tell gateway from provider.
		List<Select.Entry> targets = new java.util.ArrayList<>();
		targets.add(new Select.Entry("", "— keins —"));
		lookups.gateways().forEach(g -> targets.add(new Select.Entry("g" + text(g.get("id")), "Gateway: " + text(g.get("name")))));
		lookups.providers().forEach(p -> targets.add(new Select.Entry("p" + text(p.get("id")), "Provider: " + text(p.get("name")))));
		// Preselection rebuilds the same prefixed value from the stored type and id; an unknown
		// type or a missing id selects "— keins —".
		String preselect = "gateway".equals(defaultTarget.get("type")) && defaultTarget.get("gatewayId") != null
				? "g" + text(defaultTarget.get("gatewayId"))
				: "provider".equals(defaultTarget.get("type")) && defaultTarget.get("providerId") != null
						? "p" + text(defaultTarget.get("providerId")) : "";
		Select target = Forms.select("Standardziel (Modell „default“ oder unbekannt)", preselect, "llm-key-default",
				targets.toArray(Select.Entry[]::new));
		TextField targetModel = Forms.field("Modell beim Provider (leer = das der Anfrage)",
				text(defaultTarget.get("modelId")), "llm-key-default-model");
		Box gatewayRow = Box.horizontal().gap(12);
		gatewayBoxes.values().forEach(gatewayRow::add);
		return new Editor() {
			public Component form() {
				return Box.vertical(name, row(rate, tokens, maxPerRequest), row(budget, expires, enabled),
						new Label("Erlaubte Gateways (keine Auswahl = alle)").variant("strong"),
						gatewayBoxes.isEmpty() ? hint("Noch keine Gateways.") : gatewayRow,
						models, target, targetModel).gap(10);
			}

			public Map<String, Object> values() {
				Map<String, Object> out = new java.util.LinkedHashMap<>();
				out.put("name", required(name, "Der Name"));
				out.put("enabled", enabled.isChecked());
				out.put("ratePerMin", number(rate, "Anfragen/Min", 0));
				out.put("tokensPerMin", number(tokens, "Tokens/Min", 0));
				out.put("maxTokensPerRequest", number(maxPerRequest, "Max. Tokens/Anfrage", 0));
				out.put("monthlyBudgetMicros", micros(budget, "Das Monatsbudget"));
				String day = expires.value().trim();
				if (day.isEmpty()) {
					out.put("expiresAt", null);
				} else {
					try {
						// The key stays valid through the whole day entered: day D becomes the
						// start of D+1 in the system zone minus 1 ms, the last millisecond of D.
						out.put("expiresAt", java.time.LocalDate.parse(day).plusDays(1)
								.atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli() - 1);
					} catch (java.time.format.DateTimeParseException e) {
						throw new IllegalArgumentException("Das Ablaufdatum hat die Form JJJJ-MM-TT.");
					}
				}
				Map<String, Object> allowed = new java.util.LinkedHashMap<>();
				// Checked gateway ids are parsed back to long, in the order the lookups listed the
				// gateways.
				allowed.put("gateways", gatewayBoxes.entrySet().stream().filter(e -> e.getValue().isChecked())
						.map(e -> Long.parseLong(e.getKey())).toList());
				// The form has no provider restriction, so the stored allow.providers list is
				// carried over unchanged and survives the save.
				allowed.put("providers", allow.get("providers") instanceof List<?> l ? l : List.of());
				// The models text is split on commas, trimmed and emptied of blanks: "a, ,b" gives
				// [a, b], and empty input gives an empty list, meaning all models.
				allowed.put("models", java.util.Arrays.stream(models.value().split(",")).map(String::trim)
						.filter(s -> !s.isEmpty()).toList());
				out.put("allow", allowed);
				String choice = target.value() == null ? "" : target.value();
				if (choice.isEmpty()) {
					out.put("defaultTarget", null);
				} else {
					Map<String, Object> def = new java.util.LinkedHashMap<>();
					// Only "g" and "p" values exist, so anything not starting with "g" is a
					// provider target; a gateway target ignores the model field.
					if (choice.startsWith("g")) {
						def.put("type", "gateway");
						def.put("gatewayId", Long.parseLong(choice.substring(1)));
					} else {
						def.put("type", "provider");
						def.put("providerId", Long.parseLong(choice.substring(1)));
						def.put("modelId", targetModel.value().trim());
						// passModel is true when the model field is blank, matching the field
						// label: the request's own model is used.
						def.put("passModel", targetModel.value().isBlank());
					}
					out.put("defaultTarget", def);
				}
				return out;
			}
		};
	}
}
