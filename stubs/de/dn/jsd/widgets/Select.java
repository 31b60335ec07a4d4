// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** A choice among entries. */
public class Select extends Widget<Select> {

	/** One choice: the value kept and the label shown. */
	public record Entry(String value, String label) {
	}

	private List<Entry> options = List.of();
	private String value;
	private String label = "";
	private Consumer<Component.Event> onChange;

	public Select options(Entry... entries) {
		this.options = List.of(entries);
		return this;
	}

	public String value() {
		return value;
	}

	public Select value(String value) {
		this.value = value;
		return this;
	}

	public Select label(String label) {
		this.label = label;
		return this;
	}

	public Select onChange(Consumer<Component.Event> handler) {
		this.onChange = handler;
		return this;
	}

	/** The user picks an entry. */
	public void choose(String chosen) {
		if (options.stream().noneMatch(o -> o.value().equals(chosen))) {
			throw new IllegalArgumentException("keine Auswahl " + chosen + " in " + testId);
		}
		value = chosen;
		fire(onChange, chosen);
	}

	@Override
	public String summary() {
		return (label.isEmpty() ? "" : label + ": ") + "<" + value + "> "
				+ options.stream().map(o -> o.value() + "=" + o.label()).collect(Collectors.joining(" | ", "{", "}"));
	}
}
