// Stand-in for the Synapse host's program interface.
package de.dn.synapse.api;

/** What a service runs: run() lasts until the service stops; stop() asks it to end. */
public interface Program {

	void run(ProcessContext context) throws Exception;

	default void stop(ProcessContext context) {
	}
}
