package com.dh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;

import com.dh.framework.manager.CacheManager;

/**
 * The SDK's entry point for the game screens. onCreate initialises the SDK once per process, that
 * is once for the process's application.
 */
public class DHSDKHelper {

	private static final DHSDKHelper instance = new DHSDKHelper();
	private Context initialisedFor;

	public static DHSDKHelper getInstance() {
		return instance;
	}

	public synchronized void onCreate(Activity activity) {
		Context application = activity.getApplicationContext();
		if (initialisedFor != application) {
			initialisedFor = application;
			CacheManager.init(application);
		}
	}

	// The other lifecycle hooks do the sign-in and billing SDKs' work, which are not part of this
	// build, so they do nothing here.
	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
	}

	public void onNewIntent(Activity activity, Intent intent) {
	}

	public void onConfigurationChanged(Configuration newConfig) {
	}

	public void onBackPressed(Activity activity) {
	}
}
