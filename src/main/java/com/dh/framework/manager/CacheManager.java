package com.dh.framework.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.dh.log.DHLogger;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The SDK's settings, kept in the SharedPreferences "dh_sdk_setting". init copies there each entry
 * of the settings file that ships with the app, assets/dh_sdk_config.json.
 */
public class CacheManager {

	private static SharedPreferences preferences;

	public static void init(Context context) {
		preferences = context.getSharedPreferences("dh_sdk_setting", Context.MODE_PRIVATE);
		try (InputStream in = context.getAssets().open("dh_sdk_config.json");
				Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
			JSONObject config = new JSONObject(scanner.next());
			SharedPreferences.Editor editor = preferences.edit();
			Iterator<String> keys = config.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				editor.putString(key, config.getString(key));
			}
			editor.commit();
		} catch (Exception e) {
			DHLogger.d("dh_sdk_config.json unreadable " + e);
		}
	}

	/** Gives "" for a key that is missing. */
	public static String getString(String key) {
		return preferences.getString(key, "");
	}
}
