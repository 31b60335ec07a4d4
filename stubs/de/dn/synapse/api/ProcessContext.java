// Stand-in for the Synapse host's process context.
package de.dn.synapse.api;

import de.dn.synapse.kernel.Kernel;

import java.util.concurrent.CountDownLatch;

/** What a running program gets from the host. */
public final class ProcessContext {

	private final Kernel kernel;
	private final String name;
	private final CountDownLatch stop = new CountDownLatch(1);

	public ProcessContext(Kernel kernel, String name) {
		this.kernel = kernel;
		this.name = name;
	}

	public Kernel kernel() {
		return kernel;
	}

	public void log(String message) {
		kernel.print("[" + name + "] " + message);
	}

	/** Returns once the host stops the service. */
	public void awaitStop() throws InterruptedException {
		stop.await();
	}

	public void requestStop() {
		stop.countDown();
	}
}
