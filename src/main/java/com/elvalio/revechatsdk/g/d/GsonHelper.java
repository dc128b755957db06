/*
 * Wraps one Gson instance that is reused for every JSON conversion made through this helper, in
 * both directions.
 */
package com.elvalio.revechatsdk.g.d;

import com.google.gson.Gson;

public enum GsonHelper {
    INSTANCE;

    private Gson gson = new Gson();

    public <T> T fromJson(String json, Class< T > clazz) {
        return gson.fromJson(json, clazz);
    }

    public String toJson(Object object) {
        return gson.toJson(object);
    }
}
