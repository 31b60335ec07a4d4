/*
 * Shows the gateway's request log as a table with a text search, a status filter and a stats line,
 * and lets the user open one request's detail JSON or cancel one or all running requests. Each
 * gateway call is submitted to the kernel's worker pool, and its result or error reaches the
 * widgets through context.access. Nothing is loaded until refresh() is called. refresh() runs on
 * submit, on a status change, on reload and after a successful cancel, and it always fetches the
 * filtered list and the stats together.
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.ui.DataTable;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/** Request log: filter by text and status, inspect individual requests, cancel them. */
final class LogTab {

    /**
     * Formats epoch milliseconds in the server's default time zone, as in "03.05. 14:07:09"; the
     * year is left out.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd.MM. HH:mm:ss")
            .withZone(ZoneId.systemDefault());

    private final AppContext context;
    private final Deployer deployer;

    /**
     * The row key is the request id, so selected() returns an id that can go straight into the
     * admin URLs.
     */
    private final DataTable table = new DataTable(new String[] {
            "Id", "Zeit", "Status", "App", "Modell", "Provider", "Tokens", "Dauer", "Kosten"})
            .height(400).empty("Keine Anfragen.").testId("llm-log-table");
    private final TextField query = new TextField().placeholder("Suchen (Vorschau, Fehler, Modell)")
            .testId("llm-log-query");
    private final Select status = new Select().options(
            new Select.Entry("", "Alle"), new Select.Entry("running", "Laufend"),
            new Select.Entry("done", "Fertig"), new Select.Entry("error", "Fehler"),
            new Select.Entry("canceled", "Abgebrochen"), new Select.Entry("rate_limited", "Limit"))
            .testId("llm-log-status");
    private final Label stats = new Label().variant("muted").testId("llm-log-stats");
    private final Box content;

    LogTab(AppContext context, Deployer deployer) {
        this.context = context;
        this.deployer = deployer;

        // Typing only copies the text into the field's value; the list reloads on submit, not on
        // every keystroke.
        query.onInput(e -> { query.value(e.value()); }, 150);
        query.onSubmit(e -> refresh());
        // The new value is stored before refresh() so the query string built there already carries
        // the chosen status.
        status.onChange(e -> { status.value(e.value()); refresh(); });

        Button details = Button.of("info", "Details").variant("text").testId("llm-log-details");
        Button cancel = Button.of("stop", "Abbrechen").variant("text").testId("llm-log-cancel");
        Button cancelAll = Button.of("stop", "Alle laufenden abbrechen").variant("text")
                .testId("llm-log-cancel-all");
        Button reload = Button.icon("refresh", "Neu laden").testId("llm-log-reload");

        // Double-click activation and the Details button share one path, including the hint when
        // no row is selected.
        details.onClick(e -> withSelected(this::details));
        table.onActivate(e -> withSelected(this::details));
        // The selected id is put into the path unencoded; after the POST succeeds, work() reloads
        // the list.
        cancel.onClick(e -> withSelected(id -> work(() -> deployer.client()
                .map("POST", "/admin/requests/" + id + "/cancel", null))));
        cancelAll.onClick(e -> work(() -> deployer.client()
                .map("POST", "/admin/requests/cancel-running", null)));
        reload.onClick(e -> refresh());

        content = Box.vertical(
                Toolbar.of(details, cancel, cancelAll).spacer().with(reload),
                Box.horizontal(query, status).gap(8),
                table,
                stats).gap(8);
    }

    Component content() {
        return content;
    }

    /**
     * Runs the action only for a selected row; with no selection it shows an info message and does
     * nothing.
     */
    private void withSelected(Consumer<String> action) {
        String id = table.selected();
        if (id == null) {
            context.shell().info("Bitte zuerst eine Anfrage wählen.");
            return;
        }
        action.accept(id);
    }

    /**
     * A thrown exception skips the reload and is shown as an error on the UI side, so the table
     * keeps its last state.
     */
    private void work(Work work) {
        context.kernel().workers().submit(() -> {
            try {
                work.run();
                refresh();
            } catch (Exception e) {
                context.access(() -> context.shell().error(e.getMessage()));
            }
        });
    }

    void refresh() {
        // The widget values are read before the task is submitted, so the worker only sees
        // finished strings. Example: query " gpt ", status "error" gives
        // "limit=200&q=gpt&status=error"; "Alle" has value "" and adds nothing.
        String filter = "limit=200" + param("q", query.value()) + param("status", status.value());
        context.kernel().workers().submit(() -> {
            try {
                GatewayClient client = deployer.client();
                List<Map<String, Object>> list = client.list("/admin/requests?" + filter);
                // If either call fails, nothing in the table changes and only the stats line shows
                // the error text.
                Map<String, Object> numbers = client.map("GET", "/admin/stats", null);
                context.access(() -> show(list, numbers));
            } catch (Exception e) {
                context.access(() -> stats.text("Fehler: " + e.getMessage()));
            }
        });
    }

    /**
     * Returns "" for null or blank input so empty filters add no parameter; otherwise the trimmed
     * value is URL-encoded as UTF-8.
     */
    private static String param(String name, String value) {
        return value == null || value.isBlank() ? ""
                : "&" + name + "=" + URLEncoder.encode(value.trim(), StandardCharsets.UTF_8);
    }

    private void show(List<Map<String, Object>> list, Map<String, Object> numbers) {
        List<DataTable.Row> rows = new ArrayList<>();
        for (Map<String, Object> row : list) {
            // A missing status becomes the string "null" rather than failing.
            String state = String.valueOf(row.get("status"));
            rows.add(new DataTable.Row(ListTab.id(row), List.of(
                    ListTab.id(row),
                    time(row.get("received_at")),
                    state,
                    text(row.get("app")),
                    text(row.get("requested_model"))
                            + (row.get("effective_model") != null
                                    && !row.get("effective_model").equals(row.get("requested_model"))
                                    ? " → " + row.get("effective_model") : ""),
                    text(row.get("provider")),
                    number(row.get("total_tokens")),
                    millis(row.get("total_ms")),
                    cost(row.get("cost_micros"), row.get("currency"))),
                    0, state.equals("error") || state.equals("rate_limited") ? "error" : null));
        }
        // Restore the selection across the rebuild.
        String selected = table.selected();
        table.rows(rows);
        if (selected != null) {
            table.selected(selected);
        }
        stats.text("Letzte 6 Stunden: " + number(numbers.get("requests")) + " Anfragen, "
                + number(numbers.get("errors")) + " Fehler, Ø " + millis(numbers.get("avg_total_ms"))
                + ", " + number(numbers.get("total_tokens")) + " Tokens");
    }

    private void details(String id) {
        context.kernel().workers().submit(() -> {
            try {
                Object detail = deployer.client().get("/admin/requests/" + id);
                context.access(() -> {
                    Dialog dialog = new Dialog("Anfrage " + id).width(760);
                    TextArea text = new TextArea(Pretty.json(detail)).rows(26).testId("llm-log-detail");
                    Button close = new Button("Schließen").variant("primary");
                    close.onClick(e -> dialog.close());
                    dialog.content(text).actions(close);
                    context.shell().open(dialog);
                });
            } catch (Exception e) {
                context.access(() -> context.shell().error(e.getMessage()));
            }
        });
    }

    // --- formatting --------------------------------------------------------------

    static String text(Object value) {
        return value == null ? "" : String.valueOf(value);
    }

    static String number(Object value) {
        // Rounds to a whole number, e.g. 12.6 gives "13"; any non-number, including null, gives a
        // dash.
        return value instanceof Number number ? Long.toString(Math.round(number.doubleValue())) : "–";
    }

    static String time(Object value) {
        return value instanceof Number number ? TIME.format(Instant.ofEpochMilli(number.longValue())) : "";
    }

    static String millis(Object value) {
        if (value instanceof Number number) {
            double ms = number.doubleValue();
            // Below 1000 it rounds to milliseconds, e.g. 1500 gives "1.5 s"; String.format uses
            // the default locale, so the decimal separator may be a comma. A value like 999.6 is
            // still below 1000 and rounds to "1000 ms".
            return ms < 1000 ? Math.round(ms) + " ms" : String.format("%.1f s", ms / 1000);
        }
        return "–";
    }

    /** Cost given in micro units (millionths of the currency), with the currency appended. */
    static String cost(Object micros, Object currency) {
        if (micros instanceof Number number) {
            // Example: 12345 micros with "USD" gives "0.0123 USD"; with a null currency the
            // trailing space is trimmed off.
            return String.format("%.4f %s", number.doubleValue() / 1_000_000,
                    currency == null ? "" : currency).trim();
        }
        return "";
    }

    /** A background action after which the log is reloaded. */
    private interface Work {
        /**
         * May throw; work() catches the exception and shows its message instead of reloading.
         */
        void run() throws Exception;
    }
}
