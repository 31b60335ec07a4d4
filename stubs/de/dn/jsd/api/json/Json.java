// Stand-in for the JSD toolkit's JSON helper of the Synapse host; hands on to Gson.
package de.dn.jsd.api.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

/** JSON text from and to plain Java values: Map, List, String, Double, Boolean and null. */
public final class Json {

	private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
			// JSON knows one kind of number: a whole one is written without a fraction.
			.registerTypeAdapter(Double.class, (JsonSerializer<Double>) (value, type, context) ->
					new JsonPrimitive(value == Math.rint(value) && !value.isInfinite() ? (Number) value.longValue() : value))
			.create();

	private Json() {
	}

	/** Writes any value; null fields of maps stay in the text. */
	public static String write(Object value) {
		return GSON.toJson(value);
	}

	/** Reads a JSON text; numbers come back as Double. Throws a RuntimeException for text that is no JSON. */
	public static Object parse(String json) {
		return GSON.fromJson(json, Object.class);
	}
}
