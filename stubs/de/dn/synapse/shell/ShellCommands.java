// Stand-in for the Synapse host's registry of shell commands.
package de.dn.synapse.shell;

import de.dn.synapse.kernel.Kernel;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The shell commands that modules register. */
public final class ShellCommands {

	/** Runs a command with the words after its name; returns the exit code. */
	@FunctionalInterface
	public interface Handler {
		int run(List<String> args, Context context, CommandShell.Output out) throws Exception;
	}

	/** A command: its name, a usage line, what it does and its handler. */
	public record Command(String name, String usage, String description, Handler handler) {
	}

	/** Who runs the command, and the raw text after its name. */
	public record Context(Kernel kernel, String user, String rawArguments) {
	}

	private final Map<String, Command> commands = new TreeMap<>();

	public synchronized void register(Command command) {
		commands.put(command.name(), command);
	}

	public synchronized Command find(String name) {
		return commands.get(name);
	}

	public synchronized List<Command> all() {
		return List.copyOf(commands.values());
	}
}
