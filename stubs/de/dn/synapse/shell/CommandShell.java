// Stand-in for the Synapse host's command shell: the text interface of the host stand-in, with its service,
// app and window commands besides the commands that modules register.
package de.dn.synapse.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.ui.DataTable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads one line at a time and runs it. */
public final class CommandShell {

	/** Where a command writes. */
	public interface Output {
		void line(String text);

		void error(String text);
	}

	private static final Pattern WORD = Pattern.compile("\"([^\"]*)\"|(\\S+)");

	private final Kernel kernel;
	private final ShellCommands commands;
	private final List<OsApp> apps;
	private final String user;
	private final Output out;
	private final Object lock = new Object();
	private AppContext context;
	private Window window;

	public CommandShell(Kernel kernel, ShellCommands commands, List<OsApp> apps, String user, Consumer<String> print) {
		this.kernel = kernel;
		this.commands = commands;
		this.apps = apps;
		this.user = user;
		this.out = new Output() {
			public void line(String text) {
				print.accept(text);
			}

			public void error(String text) {
				print.accept("Fehler: " + text);
			}
		};
	}

	static List<String> words(String text) {
		List<String> words = new ArrayList<>();
		Matcher matcher = WORD.matcher(text);
		while (matcher.find()) {
			words.add(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
		}
		return words;
	}

	/** Runs one line, then waits (at most two minutes) until the workers are idle; false after {@code quit}. */
	public boolean execute(String line) {
		String text = line.trim();
		List<String> words = words(text);
		if (words.isEmpty()) {
			return true;
		}
		String name = words.get(0);
		List<String> args = words.subList(1, words.size());
		String raw = text.substring(Math.min(text.length(), text.indexOf(name) + name.length())).trim();
		try {
			if (name.equals("quit")) {
				close();
				return false;
			}
			if (!builtin(name, args, raw)) {
				ShellCommands.Command command = commands.find(name);
				if (command == null) {
					out.error("Unbekannter Befehl: " + name + " – 'help'");
				} else {
					command.handler().run(new ArrayList<>(args), new ShellCommands.Context(kernel, user, raw), out);
				}
			}
		} catch (Exception e) {
			out.error(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		try {
			kernel.awaitIdle(120_000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return true;
	}

	private boolean builtin(String name, List<String> args, String raw) throws Exception {
		switch (name) {
			case "help" -> {
				commands.all().forEach(c -> out.line(c.name() + " – " + c.description()));
				out.line("service start|stop|restart <name> · apps · open <id> · close · show · click <testId|Text> · "
						+ "type <testId> <text> · submit <testId> · choose <testId> <wert> · tick <testId> · "
						+ "pick <tabelle> <zeile> · activate <tabelle> · quit");
			}
			case "service" -> service(args);
			case "apps" -> apps.forEach(app -> out.line(app.id() + "  " + app.title()));
			case "open" -> open(arg(args, 0, "open <id>"));
			case "close" -> close();
			case "show" -> show();
			case "click" -> {
				String target = raw;
				ui(() -> find(Button.class, c -> target.equals(c.testId()) || target.equals(c.text()), target).click());
			}
			case "type" -> {
				String id = arg(args, 0, "type <testId> <text>");
				String value = raw.substring(raw.indexOf(id) + id.length()).trim();
				ui(() -> byId(TextField.class, args).input(value));
			}
			case "submit" -> ui(() -> byId(TextField.class, args).submit());
			case "choose" -> {
				String value = arg(args, 1, "choose <testId> <wert>");
				ui(() -> byId(Select.class, args).choose(value));
			}
			case "tick" -> ui(() -> {
				Checkbox box = byId(Checkbox.class, args);
				box.checked(!box.isChecked());
			});
			case "pick" -> {
				String row = arg(args, 1, "pick <tabelle> <zeile>");
				ui(() -> {
					DataTable table = byId(DataTable.class, args);
					if (!row.equals(table.selected(row).selected())) {
						throw new IllegalArgumentException("keine Zeile " + row + " in " + table.testId());
					}
				});
			}
			case "activate" -> ui(() -> byId(DataTable.class, args).activate());
			default -> {
				return false;
			}
		}
		return true;
	}

	private static String arg(List<String> args, int index, String usage) {
		if (args.size() <= index) {
			throw new IllegalArgumentException("Aufruf: " + usage);
		}
		return args.get(index);
	}

	private void service(List<String> args) throws InterruptedException {
		String name = arg(args, 1, "service start|stop|restart <name>");
		switch (args.get(0)) {
			case "start" -> kernel.processes().startService(name);
			case "stop" -> kernel.processes().stopService(name);
			case "restart" -> {
				if (kernel.processes().serviceProcess(name).map(p -> p.state().alive()).orElse(false)) {
					kernel.processes().stopService(name);
				}
				kernel.processes().startService(name);
			}
			default -> throw new IllegalArgumentException("Aufruf: service start|stop|restart <name>");
		}
		out.line("Dienst " + name + ": " + args.get(0) + " ausgeführt");
	}

	private void open(String id) {
		OsApp app = apps.stream().filter(a -> a.id().equals(id)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("Keine App " + id + " – 'apps'"));
		close();
		context = new AppContext(kernel, user, "session-" + user, lock);
		context.access(() -> window = app.open(context));
		window.attached(true);
		out.line("Geöffnet: " + app.title());
	}

	private void close() {
		if (window != null) {
			window.attached(false);
			context.dispose();
			window = null;
		}
	}

	private void ui(Runnable action) {
		if (window == null) {
			throw new IllegalArgumentException("Kein Fenster offen – 'open <id>'");
		}
		context.access(action);
	}

	/** The component of that type that matches, searched in the open dialogs, newest first, then in the window. */
	private <T extends Component> T find(Class<T> type, java.util.function.Predicate<T> match, String what) {
		List<Component> roots = new ArrayList<>(context.dialogs());
		java.util.Collections.reverse(roots);
		roots.add(window);
		for (Component root : roots) {
			T found = search(root, type, match);
			if (found != null) {
				return found;
			}
		}
		throw new IllegalArgumentException("Nicht gefunden: " + what);
	}

	private <T extends Component> T byId(Class<T> type, List<String> args) {
		String id = arg(args, 0, "<testId>");
		return find(type, c -> id.equals(c.testId()), id);
	}

	private static <T extends Component> T search(Component node, Class<T> type, java.util.function.Predicate<T> match) {
		if (type.isInstance(node) && match.test(type.cast(node))) {
			return type.cast(node);
		}
		for (Component child : node.children()) {
			T found = search(child, type, match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void show() {
		ui(() -> {
			print(window, 0);
			for (Dialog dialog : context.dialogs()) {
				print(dialog, 0);
			}
		});
	}

	private void print(Component node, int depth) {
		String indent = "  ".repeat(depth);
		String summary = node.summary() == null ? "" : node.summary().replace("\n", "\n" + indent + "    ");
		out.line(indent + node.getClass().getSimpleName()
				+ (node.testId() == null ? "" : " [" + node.testId() + "]")
				+ (summary.isEmpty() ? "" : " " + summary));
		node.children().forEach(child -> print(child, depth + 1));
	}
}
