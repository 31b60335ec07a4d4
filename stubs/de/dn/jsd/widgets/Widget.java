// Stand-in for the JSD UI toolkit of the Synapse host: the chained setters every widget shares.
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** Base of the widgets: chained setters return the widget's own type. */
public abstract class Widget<T extends Widget<T>> extends Component {

	private boolean enabled = true;

	@SuppressWarnings("unchecked")
	protected T self() {
		return (T) this;
	}

	public T testId(String id) {
		this.testId = id;
		return self();
	}

	public T variant(String variant) {
		return self();
	}

	public T enabled(boolean enabled) {
		this.enabled = enabled;
		return self();
	}

	public boolean isEnabled() {
		return enabled;
	}
}
