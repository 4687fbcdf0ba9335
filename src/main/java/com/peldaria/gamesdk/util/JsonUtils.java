/*
 * Wraps one shared Gson instance that pretty-prints output and returns null when parsing fails.
 * Two exclusion strategies honor the @Expose flags separately for each direction. A field is
 * skipped only when it carries @Expose and the flag for that direction is false, so fields without
 * the annotation are always included.
 */
package com.peldaria.gamesdk.util;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.Expose;

public class JsonUtils {
    private static final Gson gson;

    static {
        gson = new GsonBuilder()
                .setPrettyPrinting()
                .addSerializationExclusionStrategy(new SerializationExclusion())
                .addDeserializationExclusionStrategy(new DeserializeExclusion())
                .create();
    }

    public static String toJson(Object src) {
        return gson.toJson(src);
    }

    /**
     * A JsonSyntaxException is swallowed and yields null, the same result a null input gives; any
     * other exception still propagates.
     */
    public static <T> T fromJson(String json, Class<T> t) {
        T data = null;
        try {
            data = gson.fromJson(json, t);
        } catch (JsonSyntaxException e) {
        }
        return data;
    }

    public static class SerializationExclusion implements ExclusionStrategy {
        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            Expose expose = fieldAttributes.getAnnotation(Expose.class);
            // For example, a field with @Expose(serialize = false) is left out of toJson output
            // but still filled by fromJson.
            if (expose != null && !expose.serialize()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }
    }

    public static class DeserializeExclusion implements ExclusionStrategy {

        @Override
        public boolean shouldSkipField(FieldAttributes fieldAttributes) {
            Expose expose = fieldAttributes.getAnnotation(Expose.class);
            // For example, @Expose(deserialize = false) keeps a field out of parsing while toJson
            // still writes it.
            if (expose != null && !expose.deserialize()) {
                return true;
            }
            return false;
        }

        @Override
        public boolean shouldSkipClass(Class<?> aClass) {
            return false;
        }
    }
}
