// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.widgets.Widget;

import java.util.List;

/** An app's window; the host attaches it while it is open. */
public class Window extends Widget<Window> {

	private final String title;
	private Component content;
	private volatile boolean attached;

	public Window(String title) {
		this.title = title;
	}

	public Window icon(String icon) {
		return this;
	}

	public Window position(int x, int y) {
		return this;
	}

	public Window size(int width, int height) {
		return this;
	}

	public Window content(Component content) {
		this.content = content;
		return this;
	}

	public boolean isAttached() {
		return attached;
	}

	public void attached(boolean attached) {
		this.attached = attached;
	}

	@Override
	public List<Component> children() {
		return content == null ? List.of() : List.of(content);
	}

	@Override
	public String summary() {
		return title;
	}
}
