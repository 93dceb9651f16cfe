package com.dh.log.base.util;

import android.content.Context;

import com.dh.log.callback.DHHttpCallBack;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DHUtils {

	/**
	 * POSTs the JSON and, before it returns, calls onSuccess with the reply body on a 2xx reply,
	 * else onFailure with the HTTP status (0 when there is none) and a message.
	 */
	public static void syncPost(Context context, String url, String json, DHHttpCallBack<String> callBack) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
			try (OutputStream out = conn.getOutputStream()) {
				out.write(json.getBytes("UTF-8"));
			}
			int code = conn.getResponseCode();
			if (code / 100 != 2) {
				callBack.onFailure(null, code, conn.getResponseMessage());
				return;
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1;) {
					body.write(buffer, 0, n);
				}
			}
			callBack.onSuccess(body.toString("UTF-8"));
		} catch (IOException e) {
			callBack.onFailure(e, 0, e.toString());
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** Writes the text as one line, after what the file holds when append is true. */
	public static void writeStringToFile(String text, String path, boolean append) {
		try (FileWriter writer = new FileWriter(path, append)) {
			writer.write(text + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/** Each line of the file as a JSONArray; an empty list when there is no file. */
	public static List<JSONArray> readFile(String path) {
		List<JSONArray> lines = new ArrayList<JSONArray>();
		if (!new File(path).exists()) {
			return lines;
		}
		try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
			for (String line; (line = reader.readLine()) != null;) {
				try {
					lines.add(new JSONArray(line));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return lines;
	}

	public static void clearInfoForFile(String path) {
		try {
			new FileWriter(path, false).close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
