/*
 * Builds one admin tab for a list of gateway entities: a table, a toolbar, a state line, and
 * create, edit and delete dialogs. refresh fetches the rows through the deployer's client on a
 * worker thread. Inside context.access it then rebuilds the id-keyed rows map and the table,
 * restoring the selection if that id still exists. The buttons and table activation resolve the
 * selected id against that map, then open the editor or the delete confirmation. Blocking calls go
 * through background, which reports exceptions in the state line and as an error notice, and every
 * successful save or delete ends with another refresh.
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.ui.DataTable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

/**
 * A list of gateway entities under one admin path: a {@link DataTable}, an edit dialog and the
 * add, edit and delete actions, plus optional extra actions.
 */
final class ListTab {

    /**
     * Snapshot of all providers and gateways, fetched with two requests per load, so cells and
     * editors can show names and currencies instead of raw ids.
     */
    record Lookups(List<Map<String, Object>> providers, List<Map<String, Object>> gateways) {
        /** Loads all providers and gateways, used to resolve referenced names. */
        static Lookups load(GatewayClient client) throws IOException {
            return new Lookups(client.list("/admin/providers"), client.list("/admin/gateways"));
        }

        String providerName(Object id) {
            return name(providers, id);
        }

        String gatewayName(Object id) {
            return name(gateways, id);
        }

        /** The currency of a provider, {@code EUR} if the provider is unknown. */
        String currency(Object providerId) {
            // Both ids are compared after Editors.text, so matching depends on that text form
            // rather than on the objects' types; the first matching provider wins.
            return providers.stream()
                    .filter(p -> Editors.text(p.get("id")).equals(Editors.text(providerId)))
                    .map(p -> Editors.text(p.get("currency")))
                    .findFirst().orElse("EUR");
        }

        private static String name(List<Map<String, Object>> list, Object id) {
            // A missing reference shows as an empty cell, while an id absent from the list shows
            // as "#" plus the id, e.g. an unknown id 7 becomes "#7".
            if (id == null) {
                return "";
            }
            return list.stream()
                    .filter(o -> Editors.text(o.get("id")).equals(Editors.text(id)))
                    .map(o -> Editors.text(o.get("name")))
                    .findFirst().orElse("#" + Editors.text(id));
        }
    }

    /**
     * Lets background run code that throws checked exceptions such as IOException.
     */
    @FunctionalInterface
    interface Work {
        void run() throws Exception;
    }

    /**
     * An additional action of the list. It receives the selected row, or {@code null} if none is
     * selected, and the list, which it can use to report via {@link #message(String)}.
     */
    @FunctionalInterface
    interface ExtraAction {
        void run(Map<String, Object> row, ListTab list) throws Exception;
    }

    /** The button of the action — label, icon, {@code data-testid} and what should happen. */
    record Extra(String text, String icon, String testId, ExtraAction action) {}

    /**
     * Prefix for every data-testid of the tab, e.g. key "providers" gives "llm-providers-table"
     * and "llm-providers-save".
     */
    final String key;
    final String title;

    private final AppContext context;
    private final Deployer deployer;
    private final String path;
    private final String singular;
    private final Editors.Factory editors;
    /**
     * Turns one row plus the current lookups into the cell texts shown in the table, one per
     * column.
     */
    private final BiFunction<Map<String, Object>, Lookups, List<String>> cells;

    private final DataTable table;
    private final Label state = new Label().variant("muted");
    private final Box content;

    /**
     * Rows of the last refresh keyed by their id text, in the order the server returned them;
     * selected() and the extra buttons resolve the table's selected id here.
     */
    private final Map<String, Map<String, Object>> rows = new LinkedHashMap<>();

    ListTab(AppContext context, Deployer deployer, String key, String title, String singular,
            String path, Editors.Factory editors, String[] columns,
            BiFunction<Map<String, Object>, Lookups, List<String>> cells, List<Extra> extras) {
        this.context = context;
        this.deployer = deployer;
        this.key = key;
        this.title = title;
        this.singular = singular;
        this.path = path;
        this.editors = editors;
        this.cells = cells;

        this.table = new DataTable(columns).height(420)
                .empty("Noch nichts angelegt.")
                .testId("llm-" + key + "-table");
        this.state.testId("llm-" + key + "-state");

        Button add = Button.of("add", singular).variant("text").testId("llm-" + key + "-new");
        Button edit = Button.icon("edit", "Bearbeiten").testId("llm-" + key + "-edit");
        Button delete = Button.icon("delete", "Löschen").testId("llm-" + key + "-delete");
        Button reload = Button.icon("refresh", "Neu laden").testId("llm-" + key + "-reload");

        // A null row tells editor to create a new entry instead of editing one.
        add.onClick(e -> editor(null));
        edit.onClick(e -> {
            Map<String, Object> row = selected();
            if (row != null) {
                editor(row);
            }
        });
        table.onActivate(e -> {
            Map<String, Object> row = selected();
            if (row != null) {
                editor(row);
            }
        });
        delete.onClick(e -> {
            Map<String, Object> row = selected();
            if (row != null) {
                confirmDelete(row);
            }
        });
        reload.onClick(e -> refresh());

        Toolbar toolbar = Toolbar.of(add, edit, delete);
        if (!extras.isEmpty()) {
            toolbar.separator();
            for (Extra extra : extras) {
                Button button = Button.of(extra.icon(), extra.text())
                        .variant("text").testId(extra.testId());
                // Unlike edit and delete, this reads the selection directly instead of via
                // selected(), so no hint appears and the action gets null when nothing is
                // selected.
                button.onClick(e -> {
                    String id = table.selected();
                    Map<String, Object> row = id == null ? null : rows.get(id);
                    // The action runs on a worker thread, so UI updates from it must go through
                    // message or context.access.
                    background(() -> extra.action().run(row, this));
                });
                toolbar.with(button);
            }
        }
        toolbar.spacer().with(reload);

        this.content = Box.vertical(toolbar, table, state).gap(8);
    }

    Component content() {
        return content;
    }

    /** The selected row, or {@code null} after a hint that no row is selected. */
    Map<String, Object> selected() {
        String id = table.selected();
        Map<String, Object> row = id == null ? null : rows.get(id);
        // A selected id that is no longer in rows, e.g. removed by a refresh, is treated like no
        // selection.
        if (row == null) {
            context.shell().info("Bitte zuerst eine Zeile wählen.");
        }
        return row;
    }

    /** Loads the list and the lookups in the background, then renders them in the UI session. */
    void refresh() {
        // Three requests run off the UI thread: the list and then both lookups; the table is
        // touched only inside context.access.
        background(() -> {
            GatewayClient client = deployer.client();
            List<Map<String, Object>> loaded = client.list(path);
            Lookups lookups = Lookups.load(client);
            context.access(() -> {
                // The map is rebuilt from scratch so entries deleted on the server disappear.
                rows.clear();
                List<DataTable.Row> shown = new ArrayList<>();
                for (Map<String, Object> row : loaded) {
                    String id = id(row);
                    rows.put(id, row);
                    shown.add(new DataTable.Row(id, cells.apply(row, lookups), 0,
                            Boolean.FALSE.equals(row.get("enabled")) ? "muted" : null));
                }
                // The selection is read before table.rows replaces the content and restored only
                // if that id is still present.
                String selected = table.selected();
                table.rows(shown);
                if (selected != null && rows.containsKey(selected)) {
                    table.selected(selected);
                }
                // For example three rows with title "Provider" give "3 Provider".
                state.text(loaded.size() + " " + title);
            });
        });
    }

    static String id(Map<String, Object> row) {
        return Editors.text(row.get("id"));
    }

    /** Runs blocking work on a worker thread; failures go to the state line and an error notice. */
    void background(Work work) {
        context.kernel().workers().submit(() -> {
            try {
                work.run();
            } catch (Exception e) {
                context.access(() -> {
                    state.text("Fehler: " + e.getMessage());
                    // The notice falls back to toString when the exception carries no message.
                    context.shell().error(e.getMessage() == null ? e.toString() : e.getMessage());
                });
            }
        });
    }

    /** Opens the edit dialog once the lookups are loaded; a {@code null} row creates a new entry. */
    private void editor(Map<String, Object> row) {
        background(() -> {
            // Lookups are fetched anew on every open, so the editor's choices reflect the current
            // providers and gateways.
            Lookups lookups = Lookups.load(deployer.client());
            context.access(() -> {
                Editors.Editor editor;
                try {
                    // An IllegalArgumentException here means the editor cannot be built for this
                    // row; the message replaces the dialog.
                    editor = editors.open(row, lookups);
                } catch (IllegalArgumentException e) {
                    // The editor cannot be opened; show the reason instead.
                    context.shell().info(e.getMessage());
                    return;
                }
                // The title names the row by name, else modelId, else its id.
                Dialog dialog = new Dialog(row == null ? singular + " anlegen"
                        : singular + " „" + row.getOrDefault("name",
                                row.getOrDefault("modelId", id(row))) + "“ bearbeiten")
                        .width(720);
                Label problem = new Label().variant("muted").testId("llm-" + key + "-problem");
                Button save = new Button("Speichern").variant("primary").testId("llm-" + key + "-save");
                Button cancel = new Button("Abbrechen").variant("text");
                cancel.onClick(e -> dialog.close());
                save.onClick(event -> {
                    Map<String, Object> values;
                    try {
                        // Invalid input surfaces as IllegalArgumentException; its message appears
                        // in the problem label and the dialog stays open for correction.
                        values = editor.values();
                    } catch (IllegalArgumentException e) {
                        problem.text(e.getMessage());
                        return;
                    }
                    // The body is serialized on the UI thread before the worker starts, so later
                    // form changes do not alter what is sent.
                    String body = Json.write(values);
                    background(() -> {
                        Map<String, Object> result;
                        try {
                            // A new entry is POSTed to path, an existing one PUT to path plus id,
                            // e.g. "/admin/providers" and id 4 give PUT "/admin/providers/4".
                            result = deployer.client().map(row == null ? "POST" : "PUT",
                                    row == null ? path : path + "/" + id(row), body);
                        } catch (IOException e) {
                            context.access(() -> problem.text(e.getMessage()));
                            return;
                        }
                        context.access(() -> {
                            dialog.close();
                            // A token in the response replaces the plain success notice with the
                            // copy dialog.
                            if (result.get("token") != null) {
                                // A newly issued key is returned only once; only its
                                // fingerprint is stored.
                                shownOnce(String.valueOf(result.get("token")));
                            } else {
                                context.shell().success("Gespeichert.");
                            }
                        });
                        // Called from the worker after scheduling the close; refresh starts its
                        // own background task.
                        refresh();
                    });
                });
                dialog.content(Box.vertical(editor.form(), problem).gap(8))
                        .actions(cancel, save);
                context.shell().open(dialog);
            });
        });
    }

    /** Shows a newly issued key once so it can be copied. */
    void shownOnce(String token) {
        // The token is shown in a TextArea so it can be selected and copied before closing.
        Dialog dialog = new Dialog("Schlüssel – nur jetzt sichtbar").width(560);
        TextArea value = new TextArea(token).rows(2).testId("llm-token");
        Button close = new Button("Kopiert, schließen").variant("primary").testId("llm-token-close");
        close.onClick(e -> dialog.close());
        dialog.content(Box.vertical(
                new Label("Den Schlüssel jetzt kopieren: gespeichert ist nur sein Fingerabdruck. "
                        + "Clients nutzen ihn mit der Adresse http://<synapse>:<port>/v1.")
                        .variant("muted"),
                value).gap(8)).actions(close);
        context.shell().open(dialog);
    }

    private void confirmDelete(Map<String, Object> row) {
        Dialog dialog = new Dialog(singular + " löschen?").width(420);
        Button yes = new Button("Löschen").variant("danger").testId("llm-" + key + "-delete-yes");
        Button no = new Button("Abbrechen").variant("text");
        no.onClick(e -> dialog.close());
        yes.onClick(e -> {
            // The dialog closes before the request, so a failed delete is reported only in the
            // state line and an error notice.
            dialog.close();
            background(() -> {
                // If the DELETE call throws, the refresh below is skipped and background reports
                // the error.
                deployer.client().call("DELETE", path + "/" + id(row), null);
                refresh();
            });
        });
        dialog.content(new Label("„" + row.getOrDefault("name", row.getOrDefault("modelId", id(row)))
                + "“ wird gelöscht.")).actions(no, yes);
        context.shell().open(dialog);
    }

    /** Shows a text in the list's state line, e.g. the outcome of an extra action. */
    void message(String text) {
        // Wrapped in context.access so extra actions can call it from their worker thread.
        context.access(() -> state.text(text));
    }
}
