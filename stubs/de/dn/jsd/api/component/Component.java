// Stand-in for the JSD UI toolkit of the Synapse host: keeps what the module sets, so the host stand-in can show and drive it.
package de.dn.jsd.api.component;

import java.util.List;
import java.util.function.Consumer;

/** A node of the UI tree: a kind, a test id, its children and a one-line summary of its state. */
public abstract class Component {

	/** What a handler gets: the value the user entered or chose, if any. */
	public record Event(String value) {
	}

	protected String testId;

	public String testId() {
		return testId;
	}

	public List<Component> children() {
		return List.of();
	}

	/** Text, value, options and the like, as the host's {@code show} prints them. */
	public String summary() {
		return "";
	}

	protected static void fire(Consumer<Event> handler, String value) {
		if (handler != null) {
			handler.accept(new Event(value));
		}
	}
}
