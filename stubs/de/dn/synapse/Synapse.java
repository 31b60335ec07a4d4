// Stand-in for the Synapse host program: loads the modules, runs their services, serves the desktop port,
// and offers the shell and the desktop apps as text on standard input and output.
package de.dn.synapse;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.module.ModuleContext;
import de.dn.synapse.module.SynapseModule;
import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.server.DesktopServer;
import de.dn.synapse.server.HttpRoutes;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.shell.ShellCommands;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.ServiceLoader;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * {@code java -cp "target/classes:target/lib/*" de.dn.synapse.Synapse [--registry datei] [--port 8470] [--user admin]}
 */
public final class Synapse {

	private final Kernel kernel;
	private final DesktopServer desktop;
	private final CommandShell shell;
	private final List<Runnable> stops = new CopyOnWriteArrayList<>();

	/** Starts the host: registry, extensions, desktop port and every module found by ServiceLoader. */
	public Synapse(Path registryFile, int desktopPort, String user, Consumer<String> console) throws IOException {
		kernel = new Kernel(new Registry(registryFile), console);
		HttpRoutes routes = new HttpRoutes();
		kernel.register(HttpRoutes.class, routes);
		kernel.register(Firewall.class, new Firewall(kernel.registry()));
		desktop = new DesktopServer(desktopPort, routes);
		ShellCommands commands = new ShellCommands();
		List<OsApp> apps = new CopyOnWriteArrayList<>();
		for (SynapseModule module : ServiceLoader.load(SynapseModule.class)) {
			String name = module.getClass().getSimpleName();
			module.start(new ModuleContext(name, kernel, commands, apps, stops));
			console.accept("[synapse] Modul " + name + " gestartet");
		}
		shell = new CommandShell(kernel, commands, apps, user, console);
	}

	public int desktopPort() {
		return desktop.port();
	}

	/** Runs one shell line; false after {@code quit}. */
	public boolean execute(String line) {
		return shell.execute(line);
	}

	/** Runs the modules' stop actions and stops the services and the desktop port. */
	public void stop() {
		stops.forEach(Runnable::run);
		kernel.processes().stopAll();
		desktop.stop();
	}

	public static void main(String[] args) throws IOException {
		Path registry = Path.of("synapse-registry.properties");
		int port = 8470;
		String user = "admin";
		for (int i = 0; i + 1 < args.length; i += 2) {
			switch (args[i]) {
				case "--registry" -> registry = Path.of(args[i + 1]);
				case "--port" -> port = Integer.parseInt(args[i + 1]);
				case "--user" -> user = args[i + 1];
				default -> throw new IllegalArgumentException("Unbekannte Option " + args[i]);
			}
		}
		Synapse host = new Synapse(registry, port, user, line -> {
			synchronized (System.out) {
				System.out.println(line);
			}
		});
		System.out.println("[synapse] Desktop-Port " + host.desktopPort() + ", Benutzer " + user + " – 'help' zeigt die Befehle");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			System.out.println("> " + line);
			if (!host.execute(line)) {
				break;
			}
		}
		host.stop();
		System.exit(0);
	}
}
