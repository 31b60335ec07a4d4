// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.function.Consumer;

/** A button; an icon button keeps its tooltip as its text. */
public class Button extends Widget<Button> {

	private final String text;
	private boolean selected;
	private Consumer<Component.Event> onClick;

	public Button(String text) {
		this.text = text;
	}

	public static Button of(String icon, String text) {
		return new Button(text);
	}

	public static Button icon(String icon, String tooltip) {
		return new Button(tooltip);
	}

	public String text() {
		return text;
	}

	public Button selected(boolean selected) {
		this.selected = selected;
		return this;
	}

	public Button onClick(Consumer<Component.Event> handler) {
		this.onClick = handler;
		return this;
	}

	/** What a click of the user does. */
	public void click() {
		if (isEnabled()) {
			fire(onClick, null);
		}
	}

	@Override
	public String summary() {
		return "„" + text + "“" + (selected ? " (gewählt)" : "") + (isEnabled() ? "" : " (aus)");
	}
}
