// Stand-in for the Synapse host's module context.
package de.dn.synapse.module;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.shell.ShellCommands;

import java.util.List;

/** What the host offers a module while it starts: its log, services, shell commands, apps and stop actions. */
public final class ModuleContext {

	private final String name;
	private final Kernel kernel;
	private final ShellCommands commands;
	private final List<OsApp> apps;
	private final List<Runnable> stops;

	public ModuleContext(String name, Kernel kernel, ShellCommands commands, List<OsApp> apps, List<Runnable> stops) {
		this.name = name;
		this.kernel = kernel;
		this.commands = commands;
		this.apps = apps;
		this.stops = stops;
	}

	public Kernel kernel() {
		return kernel;
	}

	public void log(String message) {
		kernel.print("[" + name + "] " + message);
	}

	public void service(ServiceDefinition service) {
		kernel.processes().define(service);
	}

	public void onStop(Runnable action) {
		stops.add(action);
	}

	public void shellCommand(ShellCommands.Command command) {
		commands.register(command);
	}

	public void installApp(OsApp app) {
		apps.add(app);
	}
}
