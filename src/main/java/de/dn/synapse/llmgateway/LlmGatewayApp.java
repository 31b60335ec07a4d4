/*
 * Builds the administrator window for the LLM gateway. Non-admins get only a notice; admins get a
 * tab bar whose tabs (container overview, five API-backed lists, log) share one content box and
 * one read-only console. Selecting a tab swaps the box content and runs that tab's refresh, and a
 * scheduled task re-polls the log while it is visible. Overview buttons do their work on worker
 * threads through run, print results to the console and then refresh the overview. The static
 * helpers turn raw row maps from the admin API into table cell texts.
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.DataTable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * All per-window UI state lives in locals of open, so the three fields are the only state shared
 * between windows opened from one instance.
 */
final class LlmGatewayApp implements OsApp {

    /**
     * Like Runnable but allowed to throw checked exceptions, so run can catch every failure of a
     * deployer call and print it instead of losing it on the worker thread.
     */
    private interface Work { void run() throws Exception; }
    /** Ein Reiter der Verwaltung. */
    private record Tab(String key, Button button, Component content, Runnable refresh) { }

    /**
     * Used both for the container lifecycle (start, stop, update, logs) and as the source of the
     * HTTP client that the list actions call.
     */
    private final Deployer deployer;
    /**
     * Supplies the settings table, the image and Docker access for the overview, and validates
     * edits in editSetting.
     */
    private final GatewaySettings settings;
    /**
     * Needed to compute the client addresses and re-applied whenever the "path" setting is saved.
     */
    private final DesktopRoute route;

    LlmGatewayApp(Deployer deployer, GatewaySettings settings, DesktopRoute route) {
        this.deployer = deployer;
        this.settings = settings;
        this.route = route;
    }

    @Override public String id() {
        return "llm-gateway";
    }

    @Override public String title() {
        return "LLM-Gateway";
    }

    @Override public String icon() {
        return "🧠";
    }

    @Override
    public Window open(AppContext context) {
        Window window =
                new Window(title()).icon(icon()).position(120, 40).size(1120, 780).testId("llm-window");
        // The admin check comes before any console, tab or scheduled task is created, so a
        // non-admin window starts no API calls and no timer.
        if (!Admins.isAdmin(context.kernel().registry(), context.user())) {
            return window.content(new Label("Das LLM-Gateway verwalten nur Administratoren.")
                    .variant("muted"));
        }
        // One console serves every overview action; print wraps each line in context.access
        // because the lines come from worker threads.
        Console console = new Console(context.session()).readOnly(true).height(150).testId("llm-output");
        Consumer<String> print = line -> context.access(() -> console.print(line));

        // The order of this list is the order of the buttons: overview first, then the five lists,
        // log last.
        List<Tab> tabs = new ArrayList<>();
        tabs.add(overview(context, print));
        ListTab providers =
                new ListTab(
                        context,
                        deployer,
                        "providers",
                        "Provider",
                        "Provider",
                        "/admin/providers",
                        Editors::provider,
                        new String[] {"Name", "Base-URL", "Key", "Währung", "Timeout", "Parallel", "Erreichbar"},
                        (row, lookups) -> {
                            String name = Editors.text(row.get("name"));
                            String base = Editors.text(row.get("baseUrl"));
                            // The API key itself is never shown, only whether one is stored.
                            String key = Boolean.TRUE.equals(row.get("hasApiKey")) ? "•••" : "—";
                            String currency = Editors.text(row.get("currency"));
                            String timeout = Editors.text(row.get("timeoutSeconds")) + " s";
                            // Example: running 2, maxConcurrency 4, waiting 3 gives "2 / 4 · 3
                            // wartend"; a missing or zero maxConcurrency shows "∞", and zero
                            // waiting drops the suffix.
                            String parallel = LogTab.number(row.get("running")) + " / "
                                    + (row.get("maxConcurrency") instanceof Number max && max.intValue() > 0
                                            ? Editors.text(row.get("maxConcurrency")) : "∞")
                                    + (row.get("waiting") instanceof Number wait && wait.intValue() > 0
                                            ? " · " + Editors.text(row.get("waiting")) + " wartend" : "");
                            // Anything other than a literal TRUE counts as unreachable, and the
                            // last check error is appended only when the row carries one.
                            String live = Boolean.TRUE.equals(row.get("available"))
                                    ? "ja"
                                    : "nein" + (row.get("lastCheckError") == null
                                            ? "" : " – " + row.get("lastCheckError"));
                            return List.of(name, base, key, currency, timeout, parallel, live);
                        },
                        List.of(
                                new ListTab.Extra(
                                        "Testen",
                                        "play",
                                        "llm-providers-test",
                                        (row, tab) -> {
                                            // Throws before any request is sent when no row is
                                            // selected.
                                            need(row);
                                            // POST without a body to the selected provider's test
                                            // endpoint; the result map is read for reachable,
                                            // models and error.
                                            Map<String, Object> result =
                                                    deployer
                                                            .client()
                                                            .map(
                                                                    "POST",
                                                                    "/admin/providers/" + ListTab.id(row) + "/test",
                                                                    null);
                                            // The model count falls back to 0 when the response
                                            // omits it.
                                            tab.message(
                                                    Boolean.TRUE.equals(result.get("reachable"))
                                                            ? "„" + row.get("name") + "“ erreichbar, "
                                                                    + Editors.text(result.getOrDefault("models", 0))
                                                                    + " Modelle"
                                                            : "„" + row.get("name") + "“ nicht erreichbar: "
                                                                    + result.get("error"));
                                            // Reloads the list afterwards so that columns such as
                                            // availability are re-read from the API.
                                            tab.refresh();
                                        }),
                                new ListTab.Extra(
                                        "Modelle holen",
                                        "download",
                                        "llm-providers-fetch",
                                        (row, tab) -> {
                                            need(row);
                                            Map<String, Object> result =
                                                    deployer
                                                            .client()
                                                            .map(
                                                                    "POST",
                                                                    "/admin/providers/"
                                                                            + ListTab.id(row)
                                                                            + "/fetch-models",
                                                                    null);
                                            // Reports the counts from the response as text: found
                                            // models and how many of them were added.
                                            tab.message(
                                                    Editors.text(result.get("found"))
                                                            + " Modelle gefunden, "
                                                            + Editors.text(result.get("added"))
                                                            + " neu");
                                        })));
        // Prices are formatted by Editors.amount and suffixed with the currency of the model's
        // provider, looked up through lookups by providerId; a null context window shows "—".
        ListTab models =
                new ListTab(
                        context,
                        deployer,
                        "models",
                        "Modelle",
                        "Modell",
                        "/admin/models",
                        Editors::model,
                        new String[] {"Provider", "Modell-ID", "Label", "Eingabe/Mio", "Ausgabe/Mio", "Kontext", "Quelle"},
                        (row, lookups) ->
                                List.of(
                                        lookups.providerName(row.get("providerId")),
                                        Editors.text(row.get("modelId")),
                                        Editors.text(row.get("label")),
                                        Editors.amount(row.get("inputMicrosPerMtok")) + " "
                                                + lookups.currency(row.get("providerId")),
                                        Editors.amount(row.get("outputMicrosPerMtok")) + " "
                                                + lookups.currency(row.get("providerId")),
                                        row.get("contextWindow") == null ? "—" : Editors.text(row.get("contextWindow")),
                                        Editors.text(row.get("source"))),
                        List.of());
        // Failover shows "≤ maxAttempts" when enabled; the fallback column shows an arrow and the
        // fallback gateway's name only when an id is set.
        ListTab gateways =
                new ListTab(
                        context,
                        deployer,
                        "gateways",
                        "Gateways",
                        "Gateway",
                        "/admin/gateways",
                        GatewayEditor::new,
                        new String[] {"Name", "Verteilung", "Modell", "Failover", "Ausweich", "Inhalte", "Ziele"},
                        (row, lookups) ->
                                List.of(
                                        Editors.text(row.get("name")),
                                        strategyLabel(row.get("strategy")),
                                        Editors.text(row.get("modelMode")),
                                        Boolean.TRUE.equals(row.get("failover"))
                                                ? "≤ " + Editors.text(row.get("maxAttempts"))
                                                : "nein",
                                        row.get("fallbackGatewayId") == null
                                                ? ""
                                                : "↪ " + lookups.gatewayName(row.get("fallbackGatewayId")),
                                        accepts(row.get("accepts")),
                                        targets(row.get("targets"), lookups)),
                        List.of());
        // A monthly budget that is missing or not positive shows "—"; lastUsedAt null shows "nie".
        ListTab keys =
                new ListTab(
                        context,
                        deployer,
                        "keys",
                        "Schlüssel",
                        "Schlüssel",
                        "/admin/keys",
                        Editors::key,
                        new String[] {"Name", "Anfang", "Limits je Minute", "Budget/Monat", "Standardziel", "Zuletzt"},
                        (row, lookups) ->
                                List.of(
                                        Editors.text(row.get("name")),
                                        Editors.text(row.get("keyPrefix")) + "…",
                                        limit(row.get("ratePerMin")) + " Anfragen · "
                                                + limit(row.get("tokensPerMin")) + " Tokens",
                                        row.get("monthlyBudgetMicros") instanceof Number budget && budget.longValue() > 0
                                                ? Editors.amount(budget) : "—",
                                        defaultTarget(row.get("defaultTarget"), lookups),
                                        row.get("lastUsedAt") == null ? "nie" : LogTab.time(row.get("lastUsedAt"))),
                        List.of(
                                new ListTab.Extra(
                                        "Rotieren",
                                        "refresh",
                                        "llm-keys-rotate",
                                        (row, tab) -> {
                                            // Rotation needs a selected row; without one nothing
                                            // is posted.
                                            need(row);
                                            // The new token is read from the rotate response under
                                            // "token".
                                            Object token =
                                                    deployer.client().map("POST", "/admin/keys/" + ListTab.id(row)
                                                                    + "/rotate", null)
                                                            .get("token");
                                            // The token is passed to the tab through
                                            // context.access, so the UI update is made from within
                                            // the session's access block.
                                            context.access(() -> tab.shownOnce(String.valueOf(token)));
                                        })));
        // The hits column shows count and last use only when hitCount is a positive number;
        // otherwise "nie".
        ListTab rules =
                new ListTab(
                        context,
                        deployer,
                        "rules",
                        "Regeln",
                        "Regel",
                        "/admin/rules",
                        RuleEditor::new,
                        new String[] {"Reihe", "Name", "Phase", "Bedingungen", "Aktion", "Treffer"},
                        (row, lookups) ->
                                List.of(
                                        Editors.text(row.get("sort")),
                                        Editors.text(row.get("name")),
                                        Editors.text(row.get("phase")),
                                        conditions(row.get("match")),
                                        action(row, lookups),
                                        row.get("hitCount") instanceof Number hits && hits.longValue() > 0
                                                ? Editors.text(hits) + "× · " + LogTab.time(row.get("lastUsedAt"))
                                                : "nie"),
                        List.of());
        // Each list becomes a Tab with its own key, a text button titled like the list (test id
        // "llm-tab-" plus key), its content and its refresh.
        for (ListTab list : List.of(providers, models, gateways, keys, rules)) {
            tabs.add(new Tab(list.key, new Button(list.title).variant("text").testId("llm-tab-" + list.key),
                    list.content(), list::refresh));
        }
        // The log tab is refreshed both on selection and by the scheduled tick below.
        LogTab log = new LogTab(context, deployer);
        tabs.add(new Tab("log", new Button("Protokoll").variant("text").testId("llm-tab-log"),
                log.content(), log::refresh));

        Box tabBar = Box.horizontal().gap(4).testId("llm-tabs");
        Box content = Box.vertical().gap(8).testId("llm-content");
        // A one-element array so the lambdas can update and read the key of the visible tab; the
        // tick uses it to decide whether to poll.
        String[] shown = {"overview"};
        // Example: selecting "keys" gives the keys button variant "tonal" and selected, resets
        // every other button to "text", puts the keys content into the box and runs its refresh.
        // An unknown key deselects all buttons, leaves the content as it was, but still records
        // the key.
        Consumer<String> select =
                key -> {
                    for (Tab tab : tabs) {
                        boolean current = tab.key.equals(key);
                        tab.button.variant(current ? "tonal" : "text").selected(current);
                        if (current) {
                            content.setContent(tab.content);
                            tab.refresh.run();
                        }
                    }
                    shown[0] = key;
                };
        // Each button's handler selects the key of the tab that button belongs to.
        for (Tab tab : tabs) {
            tab.button.onClick(event -> select.accept(tab.key));
            tabBar.add(tab.button);
        }
        // Runs every five seconds after a five-second initial delay on the kernel scheduler; it
        // refreshes only when the log tab is shown and the window is still attached.
        ScheduledFuture<?> tick =
                context.kernel()
                        .scheduler()
                        .scheduleWithFixedDelay(
                                () -> {
                                    if (shown[0].equals("log") && window.isAttached()) {
                                        log.refresh();
                                    }
                                },
                                5,
                                5,
                                TimeUnit.SECONDS);
        // Stops the tick when the app context is disposed; false lets a refresh already in
        // progress finish instead of interrupting it.
        context.onDispose(() -> tick.cancel(false));
        // Selecting the overview here runs its refresh once, so data starts loading before the
        // window is returned.
        select.accept("overview");
        return window.content(Box.vertical(tabBar, content, console).gap(8));
    }

    /**
     * Builds the container tab: address and state labels, a container table, the lifecycle toolbar
     * and the editable settings table, all fed by one refresh.
     */
    private Tab overview(AppContext context, Consumer<String> print) {
        Label address = new Label().variant("strong").testId("llm-address");
        Label state = new Label().variant("muted").testId("llm-state");
        DataTable containers =
                new DataTable(new String[] {"Container", "Fassung", "Zustand", "Adresse"})
                        .height(120)
                        .empty("Kein Container.")
                        .testId("llm-containers");
        DataTable options =
                new DataTable(new String[] {"Einstellung", "Wert"}).height(260).testId("llm-settings");

        // Settings-based parts are filled straight away; the Docker queries, which may block or
        // fail, are handed to a worker.
        Runnable refresh =
                () -> {
                    // The address line joins the client addresses with wide separators and adds
                    // the image: "aus dem Modulpaket" when the image setting is empty, otherwise
                    // the full image reference.
                    context.access(
                            () -> address.text(
                                    "Clients: " + String.join("   ·   ",
                                                    LlmGatewayCommand.addresses(settings, route))
                                            + "   ·   Image: "
                                            + (settings.get("image").isEmpty()
                                                    ? "aus dem Modulpaket" : settings.imageReference())));
                    // Rows are keyed by the setting name, which is what editSetting receives from
                    // options.selected().
                    List<DataTable.Row> exported = new ArrayList<>();
                    settings
                            .shown()
                            .forEach(
                                    (key, value) ->
                                            exported.add(
                                                    DataTable.Row.of(key, new String[] {key, value})));
                    context.access(() -> options.rows(exported));
                    // If any Docker or deployer call throws, only the state label shows the error;
                    // the container table keeps its previous rows.
                    context.kernel()
                            .workers()
                            .submit(
                                    () -> {
                                        try {
                                            String docker = settings.docker().version();
                                            Deployer.Instance active = deployer.active();
                                            List<DataTable.Row> rows = new ArrayList<>();
                                            for (Deployer.Instance instance : deployer.instances()) {
                                                // The active instance is matched by id and marked
                                                // with a leading "● " in the container column.
                                                boolean current =
                                                        active != null && active.id().equals(instance.id());
                                                rows.add(
                                                        DataTable.Row.of(
                                                                instance.id(),
                                                                new String[] {
                                                                    (current ? "● " : "") + instance.name(),
                                                                    instance.version(),
                                                                    instance.running() ? "läuft" : "gestoppt",
                                                                    instance.uri() == null
                                                                            ? ""
                                                                            : instance.uri().toString()
                                                                }));
                                            }
                                            // State text and container rows are set together in
                                            // one access block, so they describe the same query.
                                            context.access(
                                                    () -> {
                                                        state.text(
                                                                "Docker " + docker
                                                                        + (active == null
                                                                                ? " · Gateway läuft nicht"
                                                                                : " · aktiv: " + active.name()));
                                                        containers.rows(rows);
                                                    });
                                        } catch (Exception fail) {
                                            context.access(
                                                    () -> state.text("Docker nicht erreichbar: "
                                                            + fail.getMessage()));
                                        }
                                    });
                };

        Button start = Button.of("play", "Starten").variant("text").testId("llm-start");
        Button stop = Button.of("stop", "Stoppen").variant("text").testId("llm-stop");
        Button check = Button.of("search", "Auf neue Fassung prüfen")
                .variant("text").testId("llm-check");
        Button update = Button.of("download", "Aktualisieren")
                .variant("primary").testId("llm-update");
        Button logs = Button.of("article", "Ausgabe").variant("text").testId("llm-logs");
        Button reload = Button.icon("refresh", "Neu laden").testId("llm-reload");
        // Every toolbar action goes through run: work on a worker, errors printed as "Fehler: …",
        // then the overview refreshes.
        start.onClick(event -> run(context, print, refresh,
                () -> print.accept(deployer.start(print))));
        stop.onClick(event -> run(context, print, refresh, () -> print.accept(deployer.stop())));
        update.onClick(event -> run(context, print, refresh,
                () -> print.accept(deployer.update(false, print))));
        // Prints the version the deployer reports as available next to the running one, or
        // "nichts" when no instance is active.
        check.onClick(event -> run(context, print, refresh, () -> {
            String available = deployer.available(print);
            Deployer.Instance active = deployer.active();
            print.accept("Verfügbar: " + available + " · läuft: "
                    + (active == null ? "nichts" : active.version()));
        }));
        // Prints the deployer's log output with trailing whitespace removed.
        logs.onClick(event -> run(context, print, refresh,
                () -> print.accept(deployer.logs(80).stripTrailing())));
        // Reload calls refresh directly; refresh itself moves the Docker part to a worker.
        reload.onClick(event -> refresh.run());
        // Activating a settings row opens the edit dialog for that row's key.
        options.onActivate(event -> editSetting(context, options.selected(), refresh));

        Component body =
                Box.vertical(
                                address,
                                state,
                                Toolbar.of(start, stop)
                                        .separator()
                                        .with(check, update)
                                        .separator()
                                        .with(logs)
                                        .spacer()
                                        .with(reload),
                                containers,
                                new Label("Einstellungen (Doppelklick ändert)").variant("heading"),
                                options)
                        .gap(8);
        return new Tab("overview",
                new Button("Container").variant("text").testId("llm-tab-overview"), body, refresh);
    }

    /**
     * Work is submitted to the kernel's worker pool; any exception is printed with a "Fehler: "
     * prefix, and refresh runs afterwards whether the work succeeded or not, so the overview also
     * reflects a failed start or stop.
     */
    private static void run(AppContext context, Consumer<String> print, Runnable refresh, Work work) {
        context.kernel()
                .workers()
                .submit(
                        () -> {
                            try {
                                work.run();
                            } catch (Exception fail) {
                                print.accept("Fehler: " + fail.getMessage());
                            }
                            refresh.run();
                        });
    }

    /**
     * Opens a dialog for one setting; a null key (no row selected) opens nothing.
     */
    private void editSetting(AppContext context, String key, Runnable refresh) {
        if (key == null) {
            return;
        }
        // For secret keys the field starts empty and is a password field, so the stored value is
        // never put into the dialog.
        boolean secret = GatewaySettings.SECRET.contains(key);
        TextField input = new TextField(secret ? "" : settings.get(key))
                .label(key)
                .testId("llm-setting-value");
        if (secret) {
            input.type("password");
        }
        // Keeps input.value() in step with what is typed, so save reads the latest text.
        input.onInput(event -> input.value(event.value()), 150);
        Dialog dialog = new Dialog("Einstellung ändern").width(560);
        Button save = new Button("Speichern").variant("primary").testId("llm-setting-save");
        Button cancel = new Button("Abbrechen").variant("text");
        cancel.onClick(event -> dialog.close());
        save.onClick(
                event -> {
                    // set returns a problem text or null; the route is re-applied only for "path"
                    // and only after set succeeded. Any problem is shown as an error and the
                    // dialog stays open.
                    String problem = settings.set(key, input.value());
                    if (problem == null && key.equals("path")) {
                        problem = route.apply();
                    }
                    if (problem != null) {
                        context.shell().error(problem);
                        return;
                    }
                    dialog.close();
                    refresh.run();
                });
        // The hint is the second entry of the setting's KNOWN record, so key must be one of the
        // KNOWN settings.
        dialog.content(
                        Box.vertical(new Label(GatewaySettings.KNOWN.get(key)[1]).variant("muted"), input)
                                .gap(8))
                .actions(cancel, save);
        context.shell().open(dialog);
    }

    /**
     * Guards actions that need a selected row; the thrown message asks the user to pick one first.
     */
    private static void need(Map<String, Object> row) {
        if (row == null) {
            throw new IllegalArgumentException("Bitte zuerst eine Zeile wählen.");
        }
    }

    /**
     * Looks up the display label in STRATEGIES pairs of value and label; unknown values fall back
     * to Editors.text.
     */
    static String strategyLabel(Object strategy) {
        for (String[] option : GatewayEditor.STRATEGIES) {
            if (option[0].equals(strategy)) {
                return option[1];
            }
        }
        return Editors.text(strategy);
    }

    /**
     * With a list, collects the labels of the CONTENT kinds it contains, in CONTENT order, after a
     * fixed "Text"; an empty list gives "nur Text" and a non-list, such as null, gives "alles".
     */
    static String accepts(Object value) {
        if (value instanceof List<?> list) {
            List<String> names = new ArrayList<>();
            for (String[] kind : GatewayEditor.CONTENT) {
                if (list.contains(kind[0])) {
                    names.add(kind[1]);
                }
            }
            return names.isEmpty() ? "nur Text" : "Text, " + String.join(", ", names);
        }
        return "alles";
    }

    /**
     * Example: a target whose provider resolves to "P", with no model, weight 2 and enabled FALSE
     * gives "P · (Anfrage) · w2 (aus)". Non-map entries are skipped; an empty or non-list value
     * gives "keine".
     */
    static String targets(Object value, ListTab.Lookups lookups) {
        if (value instanceof List<?> list && !list.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Object raw : list) {
                if (raw instanceof Map<?, ?> target) {
                    String model = Editors.text(target.get("modelId"));
                    parts.add(
                            lookups.providerName(target.get("providerId"))
                                    + " · "
                                    + (model.isEmpty() ? "(Anfrage)" : model)
                                    + " · w"
                                    + Editors.text(target.get("weight"))
                                    + (Boolean.FALSE.equals(target.get("enabled")) ? " (aus)" : ""));
                }
            }
            return String.join("; ", parts);
        }
        return "keine";
    }

    /**
     * Only a positive number is shown; zero, negative, null or non-numeric values all mean no
     * limit, shown as "∞".
     */
    static String limit(Object value) {
        return value instanceof Number number && number.longValue() > 0
                ? Editors.text(number) : "∞";
    }

    /**
     * Type "gateway" names the target gateway; every other map is read as a provider target with
     * the model appended when set, and a non-map gives "—".
     */
    static String defaultTarget(Object value, ListTab.Lookups lookups) {
        if (value instanceof Map<?, ?> target) {
            if ("gateway".equals(target.get("type"))) {
                return "Gateway " + lookups.gatewayName(target.get("gatewayId"));
            }
            String model = Editors.text(target.get("modelId"));
            return "Provider " + lookups.providerName(target.get("providerId"))
                    + (model.isEmpty() ? "" : " · " + model);
        }
        return "—";
    }

    /**
     * Each condition map becomes "field operator value" using the labels from RuleEditor; non-map
     * entries are skipped, and a missing or empty list reads "(immer)".
     */
    static String conditions(Object value) {
        if (value instanceof List<?> list && !list.isEmpty()) {
            List<String> parts = new ArrayList<>();
            for (Object raw : list) {
                if (raw instanceof Map<?, ?> cond) {
                    parts.add(
                            label(RuleEditor.FIELDS, cond.get("field"))
                                    + " "
                                    + label(RuleEditor.OPERATORS, cond.get("op"))
                                    + " "
                                    + Editors.text(cond.get("value")));
                }
            }
            return String.join(", ", parts);
        }
        return "(immer)";
    }

    /**
     * Example: action "block" with stop TRUE gives "abweisen · Stopp"; an unknown action is shown
     * as its raw text, and the target model id is appended as stored.
     */
    static String action(Map<String, Object> rule, ListTab.Lookups lookups) {
        String what = switch (Editors.text(rule.get("action"))) {
            case "gateway" -> "→ Gateway " + lookups.gatewayName(rule.get("targetGatewayId"));
            case "provider" -> "→ Provider " + lookups.providerName(rule.get("targetProviderId"))
                    + (Editors.text(rule.get("targetModelId")).isEmpty() ? ""
                    : " · " + rule.get("targetModelId"));
            case "rewrite" -> "Modell → " + Editors.text(rule.get("rewriteModel"));
            case "block" -> "abweisen";
            default -> Editors.text(rule.get("action"));
        };
        return what + (Boolean.TRUE.equals(rule.get("stop")) ? " · Stopp" : "");
    }

    /**
     * The first option whose value matches wins; with no match the raw value is shown via
     * Editors.text.
     */
    private static String label(String[][] options, Object value) {
        for (String[] option : options) {
            if (option[0].equals(value)) {
                return option[1];
            }
        }
        return Editors.text(value);
    }
}
