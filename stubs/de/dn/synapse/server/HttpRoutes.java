// Stand-in for the Synapse host's paths on the desktop port.
package de.dn.synapse.server;

import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Paths on the desktop port that modules serve; a request at the path or below it goes to its handler. */
public final class HttpRoutes {

	@FunctionalInterface
	public interface Handler {
		HttpResult handle(HttpRequest request);
	}

	private final Map<String, Handler> routes = new ConcurrentHashMap<>();

	/** Why a path can't be used, or null. */
	public static String problem(String path) {
		if (path == null || !path.startsWith("/")) {
			return "Der Pfad beginnt mit /.";
		}
		if (!path.matches("(/[A-Za-z0-9._~-]+)+")) {
			return "Der Pfad " + path + " ist nicht erlaubt: nur Buchstaben, Ziffern, . _ ~ - zwischen Schrägstrichen.";
		}
		return null;
	}

	/** Serves {@code path}; the Runnable gives it up again. */
	public Runnable register(String path, Handler handler) {
		String problem = problem(path);
		if (problem != null) {
			throw new IllegalArgumentException(problem);
		}
		if (routes.putIfAbsent(path, handler) != null) {
			throw new IllegalArgumentException("Der Pfad " + path + " ist schon vergeben.");
		}
		return () -> routes.remove(path, handler);
	}

	/** The handler of the longest registered path that the request path is or lies under; null for none. */
	public Handler find(String requestPath) {
		String best = null;
		for (String path : routes.keySet()) {
			if ((requestPath.equals(path) || requestPath.startsWith(path + "/"))
					&& (best == null || path.length() > best.length())) {
				best = path;
			}
		}
		return best == null ? null : routes.get(best);
	}
}
