/*
 * Stand-in for the platform's JSON library: parses JSON with Gson into JsonObject, JsonArray,
 * String, Long or Double, Boolean and null, and prints those back as JSON.
 */
package com.ibm.bi.json;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;

public class JsonParser {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();

    public Object parse(Reader reader) throws IOException {
        return parse(reader, false);
    }

    static Object parse(Reader reader, boolean lenient) throws IOException {
        try {
            JsonReader json = new JsonReader(reader);
            json.setLenient(lenient);
            return convert(com.google.gson.JsonParser.parseReader(json));
        } catch (JsonParseException | IllegalStateException e) {
            throw new IOException("invalid JSON", e);
        }
    }

    private static Object convert(JsonElement element) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (element.isJsonObject()) {
            JsonObject object = new JsonObject();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) {
                object.put(e.getKey(), convert(e.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            JsonArray array = new JsonArray();
            element.getAsJsonArray().forEach(e -> array.add(convert(e)));
            return array;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            String number = primitive.getAsString();
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }
        return primitive.getAsString();
    }

    static String print(Object value) {
        return GSON.toJson(value);
    }
}
