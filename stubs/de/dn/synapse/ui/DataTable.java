// Stand-in for the Synapse host's table widget.
package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.Widget;

import java.util.List;
import java.util.function.Consumer;

/** Rows with an id each, one of them selectable; activating is the double click. */
public class DataTable extends Widget<DataTable> {

	/** A row: its id, its cells, its indent level and a variant such as "muted" or "error". */
	public record Row(String id, List<String> cells, int level, String variant) {
		public static Row of(String id, String[] cells) {
			return new Row(id, List.of(cells), 0, null);
		}
	}

	private final List<String> columns;
	private volatile List<Row> rows = List.of();
	private volatile String selected;
	private String empty = "";
	private Consumer<Component.Event> onActivate;

	public DataTable(String[] columns) {
		this.columns = List.of(columns);
	}

	public DataTable height(int height) {
		return this;
	}

	public DataTable empty(String text) {
		this.empty = text;
		return this;
	}

	public DataTable rows(List<Row> rows) {
		this.rows = List.copyOf(rows);
		if (selected != null && this.rows.stream().noneMatch(r -> r.id().equals(selected))) {
			selected = null;
		}
		return this;
	}

	public String selected() {
		return selected;
	}

	/** Selects the row with that id; an id that no row has leaves no row selected. */
	public DataTable selected(String id) {
		this.selected = rows.stream().anyMatch(r -> r.id().equals(id)) ? id : null;
		return this;
	}

	public DataTable onActivate(Consumer<Component.Event> handler) {
		this.onActivate = handler;
		return this;
	}

	/** The user double-clicks the selected row. */
	public void activate() {
		fire(onActivate, selected);
	}

	@Override
	public String summary() {
		StringBuilder text = new StringBuilder(String.join(" | ", columns));
		if (rows.isEmpty()) {
			text.append("\n  (").append(empty).append(")");
		}
		for (Row row : rows) {
			text.append("\n").append(row.id().equals(selected) ? "> " : "  ").append(row.id()).append(": ")
					.append(String.join(" | ", row.cells()));
		}
		return text.toString();
	}
}
