// Stand-in for the Synapse host's kernel: registry, processes, worker threads, scheduler and extensions.
package de.dn.synapse.kernel;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** What the host offers its modules. */
public final class Kernel {

	private final Registry registry;
	private final Consumer<String> console;
	private final Processes processes = new Processes(this);
	private final ThreadPoolExecutor workers = new ThreadPoolExecutor(8, 8, 30, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
			r -> daemon(r, "worker"));
	private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1, r -> daemon(r, "scheduler"));
	private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();

	/** {@code console} takes every log line of the host, its modules and services. */
	public Kernel(Registry registry, Consumer<String> console) {
		this.registry = registry;
		this.console = console;
	}

	private static Thread daemon(Runnable r, String name) {
		Thread thread = new Thread(r, name);
		thread.setDaemon(true);
		return thread;
	}

	public Registry registry() {
		return registry;
	}

	public Processes processes() {
		return processes;
	}

	public ExecutorService workers() {
		return workers;
	}

	public ScheduledExecutorService scheduler() {
		return scheduler;
	}

	public <T> Optional<T> extension(Class<T> type) {
		return Optional.ofNullable(type.cast(extensions.get(type)));
	}

	public <T> void register(Class<T> type, T extension) {
		extensions.put(type, extension);
	}

	public void print(String line) {
		console.accept(line);
	}

	/** Waits until no worker runs and none is queued, at most {@code millis}. */
	public void awaitIdle(long millis) throws InterruptedException {
		long deadline = System.currentTimeMillis() + millis;
		int quiet = 0;
		while (quiet < 3 && System.currentTimeMillis() < deadline) {
			quiet = workers.getActiveCount() == 0 && workers.getQueue().isEmpty() ? quiet + 1 : 0;
			Thread.sleep(20);
		}
	}
}
