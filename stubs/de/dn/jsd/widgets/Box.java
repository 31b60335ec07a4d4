// Stand-in for the JSD UI toolkit of the Synapse host.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A row or column of components. */
public class Box extends Widget<Box> {

	private final String direction;
	private final List<Component> content = new ArrayList<>();

	private Box(String direction, Component... children) {
		this.direction = direction;
		content.addAll(Arrays.asList(children));
	}

	public static Box vertical(Component... children) {
		return new Box("vertical", children);
	}

	public static Box horizontal(Component... children) {
		return new Box("horizontal", children);
	}

	public Box gap(int gap) {
		return this;
	}

	public Box align(String align) {
		return this;
	}

	public synchronized Box add(Component child) {
		content.add(child);
		return this;
	}

	public synchronized Box setContent(Component... children) {
		content.clear();
		content.addAll(Arrays.asList(children));
		return this;
	}

	@Override
	public synchronized List<Component> children() {
		return List.copyOf(content);
	}

	@Override
	public String summary() {
		return direction;
	}
}
