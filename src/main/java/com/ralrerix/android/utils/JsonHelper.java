/*
 * Shares one Gson instance behind a lazily created singleton. fromJson and toJson log and swallow
 * exceptions, returning null and an empty string respectively. createParameterizedType builds
 * generic types for Gson.
 */
package com.ralrerix.android.utils;

import com.ralrerix.android.utils.logging.MstrLog;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

public class JsonHelper {

    private static JsonHelper instance;

    private com.google.gson.Gson gson;

    private JsonHelper() {
        gson = new com.google.gson.Gson();
    }

    public static JsonHelper getInstance() {
        if (instance == null) {
            instance = new JsonHelper();
        }
        return instance;
    }

    public com.google.gson.Gson getGson() {
        return gson;
    }

    public <T> T fromJson(String json, Class<T> clazz) {
        Object object = null;
        try {
            object = gson.fromJson(json, clazz);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
        // After a parse failure object is still null, so callers get null instead of an exception.
        return (T) object;
    }

    public String toJson(Object object) {
        String json = "";
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            MstrLog.ignoreThrowable(e);
        }
        return json;
    }

    /**
     * Builds a Type such as List<Item> from List.class and Item.class, for Gson calls that need
     * the element type; the null owner marks a top-level type.
     */
    public static ParameterizedType createParameterizedType(
            final Class rawType, final Type...typeArguments) {
        return new ParameterizedType() {

            @Override
            public Type[] getActualTypeArguments() {
               return typeArguments;
            }

            @Override
            public Type getRawType() {
                return rawType;
            }

            @Override
            public Type getOwnerType() {
                return null;
            }
        };
    }

}
