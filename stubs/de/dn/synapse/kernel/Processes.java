// Stand-in for the Synapse host's process table: each service's program runs on a thread of its own.
package de.dn.synapse.kernel;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The defined services and their running processes. */
public final class Processes {

	public enum State {
		RUNNING, STOPPED;

		public boolean alive() {
			return this == RUNNING;
		}
	}

	/** A service's process. */
	public static final class Process {
		private final Program program;
		private final ProcessContext context;
		private volatile State state = State.RUNNING;
		private Thread thread;

		private Process(Program program, ProcessContext context) {
			this.program = program;
			this.context = context;
		}

		public State state() {
			return state;
		}
	}

	private final Kernel kernel;
	private final Map<String, ServiceDefinition> services = new ConcurrentHashMap<>();
	private final Map<String, Process> processes = new ConcurrentHashMap<>();

	Processes(Kernel kernel) {
		this.kernel = kernel;
	}

	public void define(ServiceDefinition service) {
		services.put(service.name(), service);
	}

	public Optional<Process> serviceProcess(String name) {
		return Optional.ofNullable(processes.get(name));
	}

	public synchronized void startService(String name) {
		ServiceDefinition service = services.get(name);
		if (service == null) {
			throw new IllegalArgumentException("Unbekannter Dienst: " + name);
		}
		if (serviceProcess(name).map(p -> p.state.alive()).orElse(false)) {
			throw new IllegalStateException("Dienst " + name + " läuft bereits.");
		}
		Process process = new Process(service.program().get(), new ProcessContext(kernel, name));
		process.thread = new Thread(() -> {
			try {
				process.program.run(process.context);
			} catch (Exception e) {
				process.context.log("beendet mit Fehler: " + e);
			} finally {
				process.state = State.STOPPED;
			}
		}, "service-" + name);
		process.thread.setDaemon(true);
		processes.put(name, process);
		process.thread.start();
	}

	public synchronized void stopService(String name) throws InterruptedException {
		Process process = processes.get(name);
		if (process == null || !process.state.alive()) {
			throw new IllegalStateException("Dienst " + name + " läuft nicht.");
		}
		process.context.requestStop();
		process.program.stop(process.context);
		process.thread.join(30_000);
	}

	/** Stops every running service, as the host does when it ends. */
	public void stopAll() {
		for (String name : processes.keySet()) {
			try {
				if (processes.get(name).state.alive()) {
					stopService(name);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
