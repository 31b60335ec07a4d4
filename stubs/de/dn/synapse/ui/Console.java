// Stand-in for the Synapse host's console widget.
package de.dn.synapse.ui;

import de.dn.jsd.widgets.Widget;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Lines of output. */
public class Console extends Widget<Console> {

	private final List<String> lines = new CopyOnWriteArrayList<>();

	public Console(String session) {
	}

	public Console readOnly(boolean readOnly) {
		return this;
	}

	public Console height(int height) {
		return this;
	}

	public void print(String line) {
		lines.add(line);
	}

	@Override
	public String summary() {
		return String.join("\n", lines);
	}
}
