// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Widget;

import java.util.ArrayList;
import java.util.List;

/** A modal dialog with content and action buttons; open until closed. */
public class Dialog extends Widget<Dialog> {

	private final String title;
	private Component content;
	private final List<Component> actions = new ArrayList<>();
	private volatile boolean closed;

	public Dialog(String title) {
		this.title = title;
	}

	public Dialog width(int width) {
		return this;
	}

	public Dialog content(Component content) {
		this.content = content;
		return this;
	}

	public Dialog actions(Button... buttons) {
		actions.addAll(List.of(buttons));
		return this;
	}

	public void close() {
		closed = true;
	}

	public boolean isClosed() {
		return closed;
	}

	@Override
	public List<Component> children() {
		List<Component> all = new ArrayList<>();
		if (content != null) {
			all.add(content);
		}
		all.addAll(actions);
		return all;
	}

	@Override
	public String summary() {
		return title;
	}
}
