package de.dn.synapse.llmgateway;

import de.dn.jsd.api.json.Json;

import java.util.List;
import java.util.Map;

/** Eingerücktes JSON zum Lesen, etwa im Detaildialog des Protokolls. */
final class Pretty {

    private Pretty() {
    }

    static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, "", out);
        return out.toString();
    }

    private static void write(Object value, String indent, StringBuilder out) {
        String inner = indent + "  ";
        if (value instanceof Map<?, ?> map && !map.isEmpty()) {
            out.append("{\n");
            int left = map.size();
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                out.append(inner).append(Json.write(String.valueOf(entry.getKey()))).append(": ");
                write(entry.getValue(), inner, out);
                out.append(--left > 0 ? ",\n" : "\n");
            }
            out.append(indent).append('}');
        } else if (value instanceof List<?> list && !list.isEmpty()) {
            out.append("[\n");
            for (int i = 0; i < list.size(); i++) {
                out.append(inner);
                write(list.get(i), inner, out);
                out.append(i < list.size() - 1 ? ",\n" : "\n");
            }
            out.append(indent).append(']');
        } else {
            out.append(Json.write(value));
        }
    }
}
