package com.dh.log.base.info;

import android.content.Context;

/**
 * What the SDK hands a log handler: the activity, the log server's url, the config JSON and the
 * base JSON of device fields that each log starts from.
 */
public class DHInitEntity {

	private final Context context;
	private final String url;
	private final String config;
	private final String baseJson;

	public DHInitEntity(Context context, String url, String config, String baseJson) {
		this.context = context;
		this.url = url;
		this.config = config;
		this.baseJson = baseJson;
	}

	public Context getContext() {
		return context;
	}

	public String getUrl() {
		return url;
	}

	public String getConfig() {
		return config;
	}

	public String getBaseJson() {
		return baseJson;
	}
}
