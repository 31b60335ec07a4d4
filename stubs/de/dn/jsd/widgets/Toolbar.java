// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A row of buttons; separators and spacers only shape it. */
public class Toolbar extends Widget<Toolbar> {

	private final List<Component> items = new ArrayList<>();

	public static Toolbar of(Component... items) {
		return new Toolbar().with(items);
	}

	public Toolbar with(Component... more) {
		items.addAll(Arrays.asList(more));
		return this;
	}

	public Toolbar separator() {
		return this;
	}

	public Toolbar spacer() {
		return this;
	}

	@Override
	public List<Component> children() {
		return List.copyOf(items);
	}
}
