// Stand-in for the Synapse host's registry: a tree of settings kept in a properties file.
package de.dn.synapse.kernel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

/** Settings by path ({@code system/llm-gateway/port}); a put is saved at once and fires the watches of its key. */
public final class Registry {

	private final Path file;
	private final Properties values = new Properties();
	private final Map<String, List<BiConsumer<String, String>>> watches = new ConcurrentHashMap<>();

	/** Reads the file if it exists. */
	public Registry(Path file) throws IOException {
		this.file = file;
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				values.load(in);
			}
		}
	}

	public String getString(String key, String fallback) {
		return values.getProperty(key, fallback);
	}

	public void put(String key, String value) {
		synchronized (values) {
			values.setProperty(key, value);
			save();
		}
		for (BiConsumer<String, String> watch : watches.getOrDefault(key, List.of())) {
			watch.accept(key, value);
		}
	}

	/** Calls {@code watch} with key and new value on each put of {@code key}; the Runnable removes the watch. */
	public Runnable watch(String key, BiConsumer<String, String> watch) {
		watches.computeIfAbsent(key, k -> new CopyOnWriteArrayList<>()).add(watch);
		return () -> watches.get(key).remove(watch);
	}

	private void save() {
		try (OutputStream out = Files.newOutputStream(file)) {
			values.store(out, "Synapse registry");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
