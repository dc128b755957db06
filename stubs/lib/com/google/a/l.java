// Stand-in for Gson's JsonObject under its shrunk name com.google.a.l (the shrunk Gson is not
// served; the real one, com.google.gson 2.10.1, is, and its JsonObject is final). Hands on to a
// served com.google.gson.JsonObject: a(String, String) / a(String, Number) = addProperty. Gson writes
// an l as that JsonObject (through @JsonAdapter), so a message body {"name":..,"size":..} stays the
// flat object it is with the real library.
package com.google.a;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

@JsonAdapter(l.Writer.class)
public final class l {

    static final class Writer implements JsonSerializer<l> {
        @Override
        public JsonElement serialize(l src, Type typeOfSrc, JsonSerializationContext context) {
            return src.json;
        }
    }

    private final JsonObject json = new JsonObject();

    public void a(String property, String value) {
        json.addProperty(property, value);
    }

    public void a(String property, Number value) {
        json.addProperty(property, value);
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
