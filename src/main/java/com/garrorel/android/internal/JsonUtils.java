package com.garrorel.android.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helpers for parsing and reading {@link JSONObject} payloads used across the
 * SDK.
 */
public final class JsonUtils {
    /**
     * Returns whether the given Content-Type header indicates a
     * {@code application/json} body.
     */
    public static boolean isJsonContentType(String contentType) {
        // Substring match, so "application/json; charset=utf-8" passes; the test is
        // case-sensitive.
        return contentType != null && contentType.contains("application/json");
    }

    /**
     * Parses a JSON document into a {@link JSONObject}, returning null on any
     * parse error rather than throwing.
     */
    public static JSONObject parseJson(String json) {
        if (json == null) return null;

        // Any failure, including malformed text or a top-level array, yields null rather than an
        // exception.
        try {
            return new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the value for {@code key}, treating both missing keys and JSON
     * nulls as null.
     */
    static Object optValue(JSONObject json, String key) {
        Object val = json.opt(key);
        // opt returns JSONObject.NULL for an explicit JSON null; both it and a missing key become
        // null.
        if (val == null || val == JSONObject.NULL) return null;
        return val;
    }

    /** Returns the element at {@code index}, or null when absent or JSON null. */
    private static Object optItem(JSONArray json, int index) {
        Object val = json.opt(index);
        if (val == null || val == JSONObject.NULL) return null;
        return val;
    }

    /**
     * Returns the element at {@code index} as a string, converting non-string
     * values via toString, or null when absent.
     */
    public static String getStringAt(JSONArray json, int index) {
        Object obj = optItem(json, index);
        if (obj == null) return null;
        if (obj instanceof String) return (String)obj;
        // Non-strings use toString, e.g. 5 gives "5" and a nested object gives its JSON text.
        return obj.toString();
    }

    /** Returns the string value for {@code key}, or null when absent. */
    public static String getString(JSONObject json, String key) {
        return getStringOr(json, key, null);
    }

    /**
     * Returns the string value for {@code key}, or {@code defVal} when absent.
     */
    static String getStringOr(JSONObject json, String key, String defVal) {
        Object obj = optValue(json, key);
        if (obj == null) return defVal;
        if (obj instanceof String) return (String)obj;
        return obj.toString();
    }

    /** Returns the compact JSON serialization of the object, or null. */
    public static String toJsonString(JSONObject object) {
        if (object == null) return null;
        return object.toString();
    }

    /**
     * Unwraps a single JSON value, mapping JSON nulls to Java null and
     * converting nested objects and arrays into Map and List structures.
     */
    private static Object unwrap(Object json) {
        // JSON null becomes Java null so callers never see JSONObject.NULL.
        if (JSONObject.NULL.equals(json)) {
            return null;
        }

        if (json instanceof JSONObject) {
            return toMap((JSONObject)json);
        }

        if (json instanceof JSONArray) {
            return toList((JSONArray)json);
        }

        return json;
    }

    /** Converts a JSON array into a list of unwrapped values. */
    private static ArrayList<Object> toList(JSONArray json) {
        if (json == null) return null;
        ArrayList<Object> ret = new ArrayList<Object>();
        final int count = json.length();
        for (int i = 0; i < count; i++) {
            // JSON nulls are kept as null elements, so indices match the source array.
            ret.add(unwrap(json.opt(i)));
        }
        return ret;
    }

    /**
     * Converts a JSONObject into a Java map, unwrapping nested values into Java
     * primitives, Map and List. JSON nulls map to null.
     */
    public static HashMap<String, Object> toMap(JSONObject json) {
        if (json == null) return null;
        HashMap<String, Object> ret = new HashMap<String, Object>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Keys whose value is JSON null stay in the map with a null value.
            final Object val = unwrap(json.opt(key));
            ret.put(key, val);
        }
        return ret;
    }
}
