/*
 * Builds the form that creates or edits one gateway record and turns it back into a map for
 * saving. The constructor reads a record map into widgets, with null meaning a new record. form()
 * lays those widgets out, and values() reads them back, validates them and returns a new map.
 * Target rows live in the targets list. Adding, moving and removing rows all change that list and
 * then call render(), which rebuilds the target box from it. The list order is saved as each
 * target's "sort" value.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One editor instance belongs to one record: the widgets are created once in the constructor, so
 * form() and values() work on the same shared widget state.
 */
final class GatewayEditor implements Editors.Editor
{
  // { Schlüssel, Name, Hilfetext }
  static final String[][] STRATEGIES =
  {
    { "weighted", "Gewichtet zufällig", "Zufällig, im Verhältnis der Gewichte." },
    { "round_robin", "Reihum (Round Robin)", "Der Reihe nach; Gewicht 3 kommt dreimal so oft dran wie Gewicht 1." },
    { "least_busy", "Wenigste laufende Anfragen", "Das Ziel mit den wenigsten gerade laufenden Anfragen zuerst." },
    { "least_loaded", "Geringste Auslastung",
        "Laufende Anfragen im Verhältnis zur Kapazität: „Max. parallel“ des Providers, sonst das Gewicht." },
    { "lowest_latency", "Schnellste Antwortzeit", "Kürzeste gemittelte Antwortzeit zuerst; ungemessene Ziele werden zuerst ausprobiert." },
    { "cheapest", "Günstigste zuerst", "Niedrigster Modellpreis (Eingabe + Ausgabe je Mio. Tokens) zuerst; ohne Preis zuletzt." },
    { "priority", "Priorität (Reihenfolge)", "Immer das oberste Ziel; die weiteren nur als Failover. Reihenfolge mit ▲▼." },
    { "sticky", "Sitzungsbindung (Sticky)",
        "Derselbe Client (Feld „user“, sonst Schlüssel + App) landet immer beim selben Ziel – hält den Prompt-Cache warm." }, };

  /**
   * Each key is written into the "accepts" list when its box is checked. Text has no entry because
   * it is always allowed.
   */
  static final String[][] CONTENT =
  { { "image", "Bilder" }, { "audio", "Audio" }, { "video", "Video" }, { "file", "Dateien" }, { "tools", "Tools" } };
  private final ListTab.Lookups lookups;
  private final TextField name;
  private final Select strategy;
  /**
   * Filled by explain() with the help text of the selected strategy.
   */
  private final Label strategyHelp = Editors.hint("");
  private final Select modelMode;
  private final TextField attempts;
  private final Select fallback;
  private final Checkbox everything;
  /**
   * A LinkedHashMap keeps CONTENT order, so both the checkbox row and the saved accepts list
   * follow that order.
   */
  private final Map<String, Checkbox> kinds = new LinkedHashMap<>();
  private final Checkbox enabled;
  private final Checkbox failover;
  private final TextField notes;
  /**
   * The list order is the display order and becomes each target's saved "sort" index.
   */
  private final List<TargetRow> targets = new ArrayList<>();
  private final Box targetBox = Box.vertical().gap(6).testId("llm-gateway-targets");

  GatewayEditor(Map<String, Object> row, ListTab.Lookups lookups)
  {
    this.lookups = lookups;
    boolean create = row == null;
    // A new record uses an empty map, so every lookup below returns null and falls back to its
    // default.
    Map<String, Object> g = create ? Map.of() : row;
    name = Forms.field("Name (als Modell nutzbar)", Editors.text(g.get("name")), "llm-gateway-name");

    List<Select.Entry> strategies = new ArrayList<>();

    for (String[] entry : STRATEGIES)
      strategies.add(new Select.Entry(entry[0], entry[1]));

    // A missing or empty strategy falls back to "weighted", the first entry.
    String chosen = Editors.text(g.get("strategy")).isEmpty() ? "weighted" : Editors.text(g.get("strategy"));
    strategy = Forms.select("Verteilung", chosen, "llm-gateway-strategy", strategies.toArray(Select.Entry[]::new));
    // onChange only fires on later changes, so the next line sets the help text for the initial
    // value.
    strategy.onChange(event -> explain(event.value()));
    explain(chosen);

    String mode = Editors.text(g.get("modelMode")).isEmpty() ? "request" : Editors.text(g.get("modelMode"));
    modelMode = Forms.select("Modell-Modus", mode, "llm-gateway-mode", new Select.Entry("request", "request – Modell der Anfrage"),
        new Select.Entry("override", "override – Modell des Ziels"));
    // The default 3 applies only when the key is absent; a stored value is shown as text
    // unchanged.
    attempts = Forms.field("Max. Versuche", g.get("maxAttempts") == null ? "3" : Editors.text(g.get("maxAttempts")), "llm-gateway-attempts");
    fallback = Forms.select("Ausweich-Gateway", Editors.text(g.get("fallbackGatewayId")), "llm-gateway-fallback",
        Editors.gateways(lookups, "— keins —", g.get("id")));

    // An absent or non-list "accepts" means everything is allowed. For example, ["image"] leaves
    // "alles" unchecked and checks only the Bilder box.
    List<?> accepts = g.get("accepts") instanceof List<?> accepted ? accepted : null;
    everything = Forms.checkbox("alles", accepts == null, "llm-gateway-accepts-all");

    for (String[] kind : CONTENT)
    {
      kinds.put(kind[0],
          Forms.checkbox(kind[1], accepts != null && accepts.contains(kind[0]), "llm-gateway-accepts-" + kind[0]));
    }

    enabled = Forms.checkbox("aktiv", Editors.flag(g.get("enabled"), true), "llm-gateway-enabled");
    failover = Forms.checkbox("Failover", Editors.flag(g.get("failover"), true), "llm-gateway-failover");
    notes = Forms.field("Notiz", Editors.text(g.get("notes")), "llm-gateway-notes");

    // Entries that are not maps are skipped; the weight is passed on as text and parsed again in
    // values().
    if (g.get("targets") instanceof List<?> items)
    {
      for (Object item : items)
      {
        if (item instanceof Map<?, ?> t)
          targets.add(new TargetRow(Editors.text(t.get("providerId")), Editors.text(t.get("modelId")), Editors.text(t.get("weight")),
              Editors.flag(t.get("enabled"), true)));
      }
    }

    render();
  }

  /**
   * An unknown value matches no row and leaves the previous help text in place.
   */
  private void explain(String value)
  {
    for (String[] entry : STRATEGIES)
    {
      if (entry[0].equals(value))
        strategyHelp.text(entry[2]);
    }
  }

  /**
   * Swaps the row with its neighbour; direction -1 moves it up and 1 moves it down. Moving the
   * first row up gives other = -1, and a row no longer in the list gives index -1, so both return
   * without change.
   */
  private void move(TargetRow row, int direction)
  {
    int index = targets.indexOf(row);
    int other = index + direction;

    if (index < 0 || other < 0 || other >= targets.size())
      return;

    targets.set(index, targets.get(other));
    targets.set(other, row);
    render();
  }

  /**
   * Replaces the whole box content each time; an empty list shows a placeholder hint instead of an
   * empty box.
   */
  private void render()
  {
    Component[] rows = targets.stream().map(t -> t.box).toArray(Component[]::new);
    targetBox.setContent(rows.length == 0 ? new Component[] { Editors.hint("Noch keine Ziele.") } : rows);
  }

  @Override
  public Component form()
  {
    // A new add button is created on every call. A click does nothing while no providers exist;
    // otherwise the new row uses the first provider, an empty model, weight "1" and is enabled.
    Button add = Button.of("add", "Ziel").variant("text").testId("llm-gateway-target-add");
    add.onClick(event ->
    {
      if (lookups.providers().isEmpty())
        return;

      targets.add(new TargetRow(Editors.text(lookups.providers().get(0).get("id")), "", "1", true));
      render();
    });

    Box kindRow = Box.horizontal(everything).gap(12);
    kinds.values().forEach(kindRow::add);
    return Box.vertical(name, strategy, strategyHelp, Editors.row(modelMode, attempts, fallback),
        Editors.hint("request: das Modell der Anfrage geht weiter (außer sie nennt das Gateway oder „default“); "
            + "override: das Modell des Ziels. Ausweich-Gateway: genutzt, wenn hier kein Ziel erreichbar ist."),
        new Label("Erlaubte Inhalte (Text immer)").variant("strong"), kindRow,
        Editors.hint("Eine Anfrage mit anderem Inhalt nimmt dieses Gateway nicht an: sein Ausweich-Gateway übernimmt, "
            + "sonst Fehler 400."),
        Editors.row(enabled, failover), new Label("Ziele").variant("strong"), targetBox, add, notes).gap(10);
  }

  @Override
  public Map<String, Object> values()
  {
    Map<String, Object> values = new LinkedHashMap<>();
    values.put("name", Editors.required(name, "Der Name"));
    values.put("strategy", strategy.value());
    values.put("modelMode", modelMode.value());
    Integer max = Editors.number(attempts, "Max. Versuche", 3);

    // The range is inclusive: 1 and 10 pass, while 0 and 11 are rejected.
    if (max < 1 || max > 10)
      throw new IllegalArgumentException("Max. Versuche liegt zwischen 1 und 10.");

    values.put("maxAttempts", max);
    values.put("failover", failover.isChecked());
    values.put("enabled", enabled.isChecked());
    String fallbackId = fallback.value();
    // An empty selection stores null, meaning no fallback gateway; any other value is stored as a
    // Long id.
    values.put("fallbackGatewayId", fallbackId == null || fallbackId.isEmpty() ? null : Long.parseLong(fallbackId));
    // "alles" checked stores null. If it is unchecked and no kind is checked, an empty list is
    // stored, which is different from null.
    values.put("accepts",
        everything.isChecked() ? null : kinds.entrySet().stream().filter(e -> e.getValue().isChecked()).map(Map.Entry::getKey).toList());
    values.put("notes", notes.value().trim());
    List<Map<String, Object>> list = new ArrayList<>();

    for (int i = 0; i < targets.size(); i++)
    {
      TargetRow row = targets.get(i);
      Map<String, Object> target = new LinkedHashMap<>();
      target.put("providerId", Long.parseLong(row.provider.value()));
      target.put("modelId", row.model.value().trim());
      target.put("weight", Editors.number(row.weight, "Das Gewicht", 1));
      target.put("enabled", row.on.isChecked());
      // The row's position becomes "sort", so the order set with the arrows is saved.
      target.put("sort", i);
      list.add(target);
    }

    values.put("targets", list);
    return values;
  }

  /**
   * An inner class, so each row can read lookups and change the outer targets list. box holds the
   * row's widgets for render().
   */
  private final class TargetRow
  {
    final Select provider;
    final TextField model;
    final TextField weight;
    final Checkbox on;
    final Box box;

    TargetRow(String providerId, String modelId, String weightValue, boolean enabledValue)
    {
      // The constructor runs before the row is added, so this is the row's position at creation
      // time; it is used only to build test ids.
      int index = targets.size();
      provider = Forms.select("Provider", providerId, "llm-target-provider-" + index, Editors.providers(lookups));
      model = Forms.field("Modell (leer = Anfrage)", modelId, "llm-target-model-" + index);
      weight = Forms.field("Gewicht", weightValue, "llm-target-weight-" + index);
      on = Forms.checkbox("an", enabledValue, "llm-target-on-" + index);
      Button up = Button.icon("arrow_upward", "nach oben");
      Button down = Button.icon("arrow_downward", "nach unten");
      Button remove = Button.icon("delete", "Ziel entfernen").testId("llm-target-delete-" + index);
      // The handlers capture the row object itself, so move and remove find it by identity even
      // after other rows were reordered.
      up.onClick(event -> move(this, -1));
      down.onClick(event -> move(this, 1));
      remove.onClick(event ->
      {
        targets.remove(this);
        render();
      });
      box = Box.horizontal(up, down, provider, model, weight, on, remove).gap(6).align("end");
    }
  }
}
