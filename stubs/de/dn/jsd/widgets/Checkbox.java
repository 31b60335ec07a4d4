// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

/** A labelled tick box. */
public class Checkbox extends Widget<Checkbox> {

	private final String label;
	private boolean checked;

	public Checkbox(String label, boolean checked) {
		this.label = label;
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

	public Checkbox checked(boolean checked) {
		this.checked = checked;
		return this;
	}

	@Override
	public String summary() {
		return (checked ? "[x] " : "[ ] ") + label;
	}
}
