// Stand-in for the Synapse host's firewall extension.
package de.dn.synapse.net.firewall;

import de.dn.synapse.kernel.Registry;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Set;
import java.util.function.Supplier;

/** Refuses the client addresses listed, comma-separated, in the registry value {@value #REFUSED}. */
public final class Firewall {

	public static final String REFUSED = "system/firewall/refused";

	private final Registry registry;

	public Firewall(Registry registry) {
		this.registry = registry;
	}

	public boolean allowsTcp(InetSocketAddress remote, InetSocketAddress local) {
		String address = remote.getAddress().getHostAddress();
		return Arrays.stream(registry.getString(REFUSED, "").split(",")).map(String::trim).noneMatch(address::equals);
	}

	/** Names a service's ports; this stand-in refuses by address alone, so nothing is kept. The Runnable unnames it. */
	public Runnable service(String name, Supplier<Set<Integer>> ports) {
		return () -> {
		};
	}
}
