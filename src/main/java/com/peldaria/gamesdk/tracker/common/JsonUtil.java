package com.peldaria.gamesdk.tracker.common;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

/**
 * Json工具类
 *
 */

public class JsonUtil {
    // 带格式输出的Gson，也用于解析字符串
    private static final Gson PRETTY_GSON =
            new GsonBuilder().setPrettyPrinting().create();


    /**
     * Compact output without pretty-printing, used by toCompactJson for the strings that model
     * toJSON methods produce.
     */
    private static final Gson COMPACT_GSON = new GsonBuilder().create();

    /**
     * 根据一个对象反射成带格式的json字符串
     *
     * @param object 对象
     * @return json字符串
     */
    public static String toJson(Object object) {
        return PRETTY_GSON.toJson(object);
    }

    /**
     * 根据一个对象反射成紧凑的json字符串
     *
     * @param object 对象
     * @return json字符串
     */
    public static String toCompactJson(Object object) {
        return COMPACT_GSON.toJson(object);
    }

    /**
     * 从json字符串构建一个对象
     *
     * @param json  json字符串
     * @param clazz 实体类型
     * @param <T>   返回对象类型
     * @return 构建后的对象，或空
     */
    public static <T> T fromJson(String json, Class<T> clazz) {
        // Stays null when parsing throws JsonSyntaxException, so callers must check for null
        // rather than catch.
        T result = null;
        try {
            // Parsing uses the pretty instance; print formatting does not affect reading.
            result = PRETTY_GSON.fromJson(json, clazz);
        } catch (JsonSyntaxException e) {
            // 解析失败时返回空
        }
        return result;
    }
}
