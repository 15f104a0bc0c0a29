/*
 * Stand-in for the platform's JSON library, which is not available here: a JSON object is an
 * ordered map; parsing and printing are handed to Gson (see JsonParser).
 */
package com.ibm.bi.json;

import java.io.IOException;
import java.io.StringReader;
import java.util.LinkedHashMap;

public class JsonObject extends LinkedHashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /**
     * @param lenient accept relaxed JSON (unquoted names, single quotes)
     */
    public static JsonObject parseString(String json, boolean lenient) throws IOException {
        Object value = JsonParser.parse(new StringReader(json), lenient);
        if (!(value instanceof JsonObject)) {
            throw new IOException("not a JSON object: " + json);
        }
        return (JsonObject) value;
    }

    public String getString(String key) {
        Object value = get(key);
        return value == null ? null : value.toString();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(String.valueOf(value));
    }

    public JsonObject getObject(String key) {
        return (JsonObject) get(key);
    }

    public JsonArray getArray(String key) {
        return (JsonArray) get(key);
    }

    public void set(String key, Object value) {
        put(key, value);
    }

    @Override
    public String toString() {
        return JsonParser.print(this);
    }
}
