/*
 * Builds the edit form for one routing rule from a row map (or for a new rule when the row is
 * null) and turns the form back into a value map. The rule's phase controls which actions and
 * condition fields are offered: pre allows all four actions and five fields, post only rewrite or
 * block with all seven fields. The phase and action listeners swap the widget for the action's
 * target into actionBox. Condition rows live in the conditions list and are redrawn into
 * conditionBox whenever one is added or removed. values() checks the input and throws
 * IllegalArgumentException with a user message when something required is missing.
 */
package de.dn.synapse.llmgateway;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Edits a rule with its conditions (field / operator / value). */
final class RuleEditor implements Editors.Editor {

    /**
     * The order matters: fields() offers the first five entries in the pre phase, so provider and
     * effective_model exist only for post rules.
     */
    static final String[][] FIELDS = {
            {"model", "Modell"}, {"app", "App"}, {"key", "Schlüssel"}, {"ip", "IP"},
            {"content", "Inhalt"}, {"provider", "Provider"}, {"effective_model", "Modell (gesendet)"}};
    static final String[][] OPERATORS = {
            {"eq", "ist"}, {"neq", "ist nicht"}, {"contains", "enthält"}, {"not_contains", "enthält nicht"},
            {"starts_with", "beginnt mit"}, {"ends_with", "endet auf"}, {"in", "ist eines von (a, b)"},
            {"not_in", "ist keines von"}, {"regex", "passt zu (Regex)"}, {"exists", "ist gesetzt"},
            {"not_exists", "ist leer"}};
    /**
     * actions() picks indexes 2 and 3 (rewrite, block) for post, so these entries must keep their
     * positions.
     */
    static final String[][] ACTIONS = {
            {"gateway", "An Gateway leiten"}, {"provider", "An Provider leiten"},
            {"rewrite", "Modell umschreiben"}, {"block", "Abweisen"}};

    /** Placeholder for the value field, depending on the chosen condition field. */
    static final Map<String, String> SUGGEST = Map.of(
            "model", "z. B. default", "content", "image, audio, video, file, tools, text",
            "app", "z. B. Synapse/KI", "ip", "z. B. 192.168.1.20");

    private final ListTab.Lookups lookups;
    private final TextField name;
    private final TextField sort;
    private final Select phase;
    private final Select action;
    private final Checkbox enabled;
    private final Checkbox stop;
    private final Select gateway;
    private final Select provider;
    private final TextField providerModel;
    private final TextField rewrite;

    private final Box actionBox = Box.vertical().gap(6);
    private final List<ConditionRow> conditions = new ArrayList<>();
    private final Box conditionBox = Box.vertical().gap(6).testId("llm-rule-conditions");

    RuleEditor(Map<String, Object> row, ListTab.Lookups lookups) {
        this.lookups = lookups;
        // For a new rule, r is an empty map, so every lookup below yields null and the defaults
        // apply.
        boolean create = row == null;
        Map<String, Object> r = create ? Map.of() : row;
        name = Forms.field("Name", Editors.text(r.get("name")), "llm-rule-name");
        // A missing sort value defaults to "100", the same fallback that values() uses.
        sort = Forms.field("Reihenfolge", r.get("sort") == null ? "100" : Editors.text(r.get("sort")),
                "llm-rule-sort");
        // Any phase other than "post", including a missing one, is treated as "pre".
        String phaseValue = "post".equals(r.get("phase")) ? "post" : "pre";
        phase = Forms.select("Phase", phaseValue, "llm-rule-phase",
                new Select.Entry("pre", "vor der Auswahl (pre)"),
                new Select.Entry("post", "je Versuch (post)"));
        // With no stored action, a new rule starts with rewrite in post and gateway in pre.
        String actionValue = Editors.text(r.get("action")).isEmpty()
                ? (phaseValue.equals("post") ? "rewrite" : "gateway") : Editors.text(r.get("action"));
        action = Forms.select("Aktion", actionValue, "llm-rule-action", actions(phaseValue));
        enabled = Forms.checkbox("aktiv", Editors.flag(r.get("enabled"), true), "llm-rule-enabled");
        stop = Forms.checkbox("danach keine weitere Regel", Editors.flag(r.get("stop"), true), "llm-rule-stop");

        gateway = Forms.select("Ziel-Gateway", Editors.text(r.get("targetGatewayId")), "llm-rule-gateway",
                Editors.gateways(lookups, null, null));
        provider = Forms.select("Ziel-Provider", Editors.text(r.get("targetProviderId")), "llm-rule-provider",
                Editors.providers(lookups));
        providerModel = Forms.field("Modell (leer = das der Anfrage)",
                Editors.text(r.get("targetModelId")), "llm-rule-provider-model");
        rewrite = Forms.field("Modell umschreiben auf", Editors.text(r.get("rewriteModel")), "llm-rule-rewrite");

        // Post rules only allow rewrite/block, but may also match on provider and sent model.
        phase.onChange(e -> {
            action.options(actions(e.value()));
            // Switching to post forces a pre-only action (gateway or provider) to rewrite;
            // switching back to pre keeps the action, since pre allows all four.
            if (e.value().equals("post") && !action.value().equals("rewrite")
                    && !action.value().equals("block")) {
                action.value("rewrite");
            }
            for (ConditionRow condition : conditions) {
                // Each existing row gets its field list replaced so it matches the new phase.
                condition.field.options(entries(fields()));
            }
            showAction(action.value());
        });
        action.onChange(e -> showAction(e.value()));

        // Non-map entries in the stored match list are skipped silently.
        if (r.get("match") instanceof List<?> list) {
            for (Object item : list) {
                if (item instanceof Map<?, ?> condition) {
                    conditions.add(new ConditionRow(Editors.text(condition.get("field")),
                            Editors.text(condition.get("op")), Editors.text(condition.get("value"))));
                }
            }
        }
        // Empty targets are preset to the first known gateway and provider, so changing the action
        // later needs no extra pick.
        if (gateway.value() == null || gateway.value().isEmpty()) {
            lookups.gateways().stream().findFirst().ifPresent(g -> gateway.value(Editors.text(g.get("id"))));
        }
        if (provider.value() == null || provider.value().isEmpty()) {
            lookups.providers().stream().findFirst().ifPresent(p -> provider.value(Editors.text(p.get("id"))));
        }
        // Runs once here so actionBox already holds the right widget before any change event
        // fires.
        showAction(action.value());
        renderConditions();
    }

    private String[][] fields() {
        // Arrays.copyOf keeps only the first five entries for every phase except post.
        return "post".equals(phase.value()) ? FIELDS : Arrays.copyOf(FIELDS, 5);
    }

    private static Select.Entry[] actions(String phase) {
        return entries("post".equals(phase) ? new String[][] {ACTIONS[2], ACTIONS[3]} : ACTIONS);
    }

    private static Select.Entry[] entries(String[][] pairs) {
        return Arrays.stream(pairs).map(p -> new Select.Entry(p[0], p[1]))
                .toArray(Select.Entry[]::new);
    }

    private void showAction(String value) {
        // A null action is mapped to "" so the switch falls into the block hint instead of
        // throwing.
        switch (value == null ? "" : value) {
            case "gateway" -> actionBox.setContent(lookups.gateways().isEmpty()
                    ? Editors.hint("Noch keine Gateways.") : gateway);
            case "provider" -> actionBox.setContent(Editors.row(provider, providerModel));
            case "rewrite" -> actionBox.setContent(rewrite);
            default -> actionBox.setContent(Editors.hint("Die Anfrage wird mit 403 abgewiesen."));
        }
    }

    private void renderConditions() {
        // With no conditions the box shows a hint, because an empty match list makes the rule
        // always apply.
        Component[] rows = conditions.stream().map(c -> c.box).toArray(Component[]::new);
        conditionBox.setContent(rows.length == 0
                ? new Component[] {Editors.hint("Keine Bedingung: die Regel gilt immer.")} : rows);
    }

    @Override
    public Component form() {
        // Each call builds a new add button, but it adds rows to the same conditions list and
        // conditionBox.
        Button add = Button.of("add", "Bedingung").variant("text").testId("llm-rule-condition-add");
        add.onClick(e -> {
            conditions.add(new ConditionRow("model", "eq", ""));
            renderConditions();
        });
        return Box.vertical(
                Editors.row(name, sort),
                Editors.row(phase, action),
                actionBox,
                Editors.row(enabled, stop),
                new Label("Bedingungen (alle müssen zutreffen)").variant("strong"),
                conditionBox,
                add,
                Editors.hint("Regeln laufen nach ihrer Reihenfolge. „Inhalt“ ist, was die Anfrage enthält: "
                        + "„Inhalt enthält image“ → Gateway für Bilder.")).gap(10);
    }

    @Override
    public Map<String, Object> values() {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put("name", Editors.required(name, "Der Name"));
        values.put("sort", Editors.number(sort, "Die Reihenfolge", 100));
        values.put("phase", phase.value());
        values.put("action", action.value());
        values.put("enabled", enabled.isChecked());
        values.put("stop", stop.isChecked());
        // All four target keys are put in as null first, so every result has them and only the one
        // for the chosen action is filled.
        values.put("targetGatewayId", null);
        values.put("targetProviderId", null);
        values.put("targetModelId", null);
        values.put("rewriteModel", null);
        switch (action.value()) {
            case "gateway" -> {
                if (gateway.value() == null || gateway.value().isEmpty()) {
                    throw new IllegalArgumentException("Zuerst ein Gateway anlegen.");
                }
                // The select value is the id as text; Long.parseLong turns it into a number for
                // the map.
                values.put("targetGatewayId", Long.parseLong(gateway.value()));
            }
            case "provider" -> {
                if (provider.value() == null || provider.value().isEmpty()) {
                    throw new IllegalArgumentException("Zuerst einen Provider anlegen.");
                }
                values.put("targetProviderId", Long.parseLong(provider.value()));
                // An empty model field is stored as "", which per its label means the request's
                // own model is used.
                values.put("targetModelId", providerModel.value().trim());
            }
            case "rewrite" -> values.put("rewriteModel", Editors.required(rewrite, "Das neue Modell"));
            // block needs no target, so all four target keys stay null.
            default -> {
            }
        }
        List<Map<String, Object>> match = new ArrayList<>();
        for (ConditionRow condition : conditions) {
            // Only exists and not_exists may have an empty value; for any other operator a blank
            // value throws. Example: op "in" with " a, b " is stored as "a, b".
            boolean needsValue = !condition.op.value().equals("exists")
                    && !condition.op.value().equals("not_exists");
            if (needsValue && condition.value.value().trim().isEmpty()) {
                throw new IllegalArgumentException("Eine Bedingung hat keinen Wert.");
            }
            match.add(Map.of("field", condition.field.value(),
                    "op", condition.op.value(), "value", condition.value.value().trim()));
        }
        values.put("match", match);
        return values;
    }

    /** One condition row with live controls. */
    private final class ConditionRow {
        final Select field;
        final Select op;
        final TextField value;
        final Box box;

        ConditionRow(String field, String op, String value) {
            // The index is taken before the row joins the list, so rows loaded in order get test
            // ids 0, 1, 2 and so on.
            int index = conditions.size();
            // The field choices follow the current phase, as in fields().
            this.field = Forms.select("Feld", field, "llm-cond-field-" + index, entries(fields()));
            this.op = Forms.select("Vergleich", op, "llm-cond-op-" + index, entries(OPERATORS));
            this.value = Forms.field("Wert", value, "llm-cond-value-" + index)
                    .placeholder(SUGGEST.getOrDefault(field, ""));
            // The placeholder follows the chosen field; fields with no SUGGEST entry get an empty
            // placeholder.
            this.field.onChange(e -> this.value.placeholder(SUGGEST.getOrDefault(e.value(), "")));
            Button remove = Button.icon("delete", "Bedingung entfernen").testId("llm-cond-delete-" + index);
            remove.onClick(e -> {
                // Removes this row by identity and redraws, which brings back the "always applies"
                // hint when the last row goes.
                conditions.remove(this);
                renderConditions();
            });
            box = Box.horizontal(this.field, this.op, this.value, remove).gap(6).align("end");
        }
    }
}
