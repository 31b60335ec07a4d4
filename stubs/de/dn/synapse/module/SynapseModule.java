// Stand-in for the Synapse host's module interface; the host finds modules with ServiceLoader.
package de.dn.synapse.module;

/** A module the host loads and starts. */
public interface SynapseModule {

	void start(ModuleContext context);
}
