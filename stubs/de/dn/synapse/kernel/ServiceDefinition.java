// Stand-in for the Synapse host's service definition.
package de.dn.synapse.kernel;

import de.dn.synapse.api.Program;

import java.util.function.Supplier;

/** A long-running service of a module: its name, what it does, how its program is made and whether it starts with the host. */
public record ServiceDefinition(String name, String description, Supplier<Program> program, boolean autostart) {
}
