// Stand-in for the Synapse host's firewall extension.
package de.dn.synapse.net.firewall;

import de.dn.synapse.kernel.Registry;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/** Refuses the client addresses listed, comma-separated, in the registry value {@value #REFUSED}; records the services' ports. */
public final class Firewall {

	public static final String REFUSED = "system/firewall/refused";

	private final Registry registry;
	private final Map<String, Supplier<Set<Integer>>> services = new ConcurrentHashMap<>();

	public Firewall(Registry registry) {
		this.registry = registry;
	}

	public boolean allowsTcp(InetSocketAddress remote, InetSocketAddress local) {
		String address = remote.getAddress().getHostAddress();
		return Arrays.stream(registry.getString(REFUSED, "").split(",")).map(String::trim).noneMatch(address::equals);
	}

	/** Records the ports of a service until the Runnable runs. */
	public Runnable service(String name, Supplier<Set<Integer>> ports) {
		services.put(name, ports);
		return () -> services.remove(name, ports);
	}

	public Map<String, Supplier<Set<Integer>>> services() {
		return services;
	}
}
