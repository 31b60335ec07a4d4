// Stand-in for the Synapse host's form helpers.
package de.dn.synapse.ui;

import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;

/** Labelled form fields with a test id. */
public final class Forms {

	private Forms() {
	}

	public static TextField field(String label, String value, String testId) {
		return new TextField(value).label(label).testId(testId);
	}

	public static Select select(String label, String value, String testId, Select.Entry... entries) {
		return new Select().label(label).options(entries).value(value).testId(testId);
	}

	public static Checkbox checkbox(String label, boolean checked, String testId) {
		return new Checkbox(label, checked).testId(testId);
	}
}
