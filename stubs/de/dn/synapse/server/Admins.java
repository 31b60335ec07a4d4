// Stand-in for the Synapse host's administrator check.
package de.dn.synapse.server;

import de.dn.synapse.kernel.Registry;

import java.util.Arrays;

/** Administrators are the users named, comma-separated, in the registry value {@value #KEY}. */
public final class Admins {

	public static final String KEY = "system/admins";

	private Admins() {
	}

	public static boolean isAdmin(Registry registry, String user) {
		return user != null && Arrays.stream(registry.getString(KEY, "admin").split(","))
				.map(String::trim).anyMatch(user::equals);
	}
}
