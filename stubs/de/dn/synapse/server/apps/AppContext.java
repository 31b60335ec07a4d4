// Stand-in for the Synapse host's app context: one user's session with one open app.
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Dialog;
import de.dn.synapse.kernel.Kernel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** What an open app gets: the user, the UI session lock, notices and dialogs of the desktop shell. */
public final class AppContext {

	/** The desktop shell: notices and dialogs. */
	public final class Shell {
		public void info(String message) {
			kernel.print("[info] " + message);
		}

		public void error(String message) {
			kernel.print("[fehler] " + message);
		}

		public void success(String message) {
			kernel.print("[ok] " + message);
		}

		public void open(Dialog dialog) {
			dialogs.add(dialog);
		}
	}

	private final Kernel kernel;
	private final String user;
	private final String session;
	private final Object lock;
	private final Shell shell = new Shell();
	private final List<Dialog> dialogs = new CopyOnWriteArrayList<>();
	private final List<Runnable> disposers = new CopyOnWriteArrayList<>();

	public AppContext(Kernel kernel, String user, String session, Object lock) {
		this.kernel = kernel;
		this.user = user;
		this.session = session;
		this.lock = lock;
	}

	public Kernel kernel() {
		return kernel;
	}

	public String user() {
		return user;
	}

	public String session() {
		return session;
	}

	/** Runs UI work under the session's lock. */
	public void access(Runnable work) {
		synchronized (lock) {
			work.run();
		}
	}

	public Shell shell() {
		return shell;
	}

	public void onDispose(Runnable action) {
		disposers.add(action);
	}

	/** The dialogs still open, oldest first. */
	public List<Dialog> dialogs() {
		dialogs.removeIf(Dialog::isClosed);
		return List.copyOf(dialogs);
	}

	public void dispose() {
		disposers.forEach(Runnable::run);
	}
}
