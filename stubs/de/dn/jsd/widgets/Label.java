// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

/** A line of text. */
public class Label extends Widget<Label> {

	private volatile String text;

	public Label() {
		this("");
	}

	public Label(String text) {
		this.text = text;
	}

	public Label text(String text) {
		this.text = text;
		return this;
	}

	@Override
	public String summary() {
		return text;
	}
}
