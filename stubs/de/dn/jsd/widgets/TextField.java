// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.function.Consumer;

/** A one-line input. */
public class TextField extends Widget<TextField> {

	private String value;
	private String label = "";
	private String type = "text";
	private Consumer<Component.Event> onInput;
	private Consumer<Component.Event> onSubmit;

	public TextField() {
		this("");
	}

	public TextField(String value) {
		this.value = value;
	}

	public String value() {
		return value;
	}

	public TextField value(String value) {
		this.value = value;
		return this;
	}

	public TextField label(String label) {
		this.label = label;
		return this;
	}

	public TextField type(String type) {
		this.type = type;
		return this;
	}

	public TextField placeholder(String placeholder) {
		return this;
	}

	public TextField onInput(Consumer<Component.Event> handler, int delayMillis) {
		this.onInput = handler;
		return this;
	}

	public TextField onSubmit(Consumer<Component.Event> handler) {
		this.onSubmit = handler;
		return this;
	}

	/** The user types: the field takes the text and tells its handler. */
	public void input(String text) {
		value = text;
		fire(onInput, text);
	}

	/** The user presses Enter. */
	public void submit() {
		fire(onSubmit, value);
	}

	@Override
	public String summary() {
		String shown = type.equals("password") && !value.isEmpty() ? "•••" : value;
		return (label.isEmpty() ? "" : label + ": ") + "[" + shown + "]" + (isEnabled() ? "" : " (aus)");
	}
}
