/*
 * JSON helpers over Gson and org.json that catch errors, log a warning under the tag "JsonUtils"
 * and return null or "" instead of throwing. DHHeartbeatManager uses the class-typed fromJson to
 * read its cached config.
 */
package com.jalmezo.navigation.age;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    private static final String TAG = "JsonUtils";

    public static String toJson(HashMap<String, String> map) {
        JSONObject json = null;
        try {
            json = new JSONObject(map);
        } catch (Exception e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        // Returns "" rather than null when building the object fails.
        return json != null ? json.toString() : "";
    }

    public static <T> T fromJson(String json, Class<T> clz) {
        Gson gson = new Gson();
        T object = null;
        try {
            object = gson.fromJson(json, clz);
        } catch (JsonSyntaxException e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        return object;
    }

    public static String toJson(Object object) {
        Gson gson = new Gson();
        String json = "";
        try {
            json = gson.toJson(object);
        } catch (Exception e) {
            Log.w(TAG, e.getLocalizedMessage());
        }
        // Returns "" when serialization throws.
        return json;
    }

    public static JSONObject fromJson(String string) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(string);
        } catch (JSONException e) {
            // Unparseable text gives null, so callers must check before use.
            Log.w(TAG, e.getLocalizedMessage());
        }
        return jsonObject;
    }
}
