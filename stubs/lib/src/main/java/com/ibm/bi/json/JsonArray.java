/* Stand-in for the platform's JSON library: a JSON array is a list (see JsonObject). */
package com.ibm.bi.json;

import java.util.ArrayList;
import java.util.Arrays;

public class JsonArray extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;

    public JsonArray() {
    }

    public JsonArray(Object... values) {
        super(Arrays.asList(values));
    }

    public JsonObject getObject(int index) {
        return (JsonObject) get(index);
    }

    @Override
    public String toString() {
        return JsonParser.print(this);
    }
}
