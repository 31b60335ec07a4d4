// Stand-in for the JSD toolkit's transport types of the Synapse host.
package de.dn.jsd.api.transport;

import java.util.List;
import java.util.Map;

/** A request that the desktop port hands to a registered path: full path, decoded query, headers, body and the client's socket address. */
public record HttpRequest(String method, String path, Map<String, List<String>> query, Map<String, String> headers,
		byte[] body, String socketAddress) {
}
