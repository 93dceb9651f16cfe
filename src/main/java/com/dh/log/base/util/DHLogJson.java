/*
 * Wraps one JSONObject; each data call puts a key and returns the same builder, so a later put of
 * the same key replaces the earlier value.
 */
package com.dh.log.base.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON text of a log line: DHLogJson.Json().data(key, value).log(text).toJson().
 */
public class DHLogJson {

	private final JSONObject json = new JSONObject();

	public static DHLogJson Json() {
		return new DHLogJson();
	}

	public DHLogJson data(String key, String value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return this;
	}

	public DHLogJson log(String text) {
		// The log text is just data under the key "log".
		return data("log", text);
	}

	public String toJson() {
		return json.toString();
	}
}
