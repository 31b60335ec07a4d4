// Stand-in for the Synapse host's desktop app interface.
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;

/** An app on the Synapse desktop. */
public interface OsApp {

	String id();

	String title();

	String icon();

	Window open(AppContext context);
}
