// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

/** A text of several lines. */
public class TextArea extends Widget<TextArea> {

	private final String value;

	public TextArea(String value) {
		this.value = value;
	}

	public TextArea rows(int rows) {
		return this;
	}

	@Override
	public String summary() {
		return value;
	}
}
