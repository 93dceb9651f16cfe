package com.dh.log;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's work, one task at a time, on its own background thread.
 */
public class DHExecutorManager {

	private static Handler handler;

	private static synchronized Handler handler() {
		if (handler == null) {
			HandlerThread thread = new HandlerThread("dh-executor");
			thread.start();
			handler = new Handler(thread.getLooper());
		}
		return handler;
	}

	public static void post(Runnable task) {
		handler().post(task);
	}

	/** Runs the task at once, then every given number of seconds. */
	public static void scheduleWithFixedDelay(Runnable task, int seconds) {
		scheduleWithFixedDelay(task, 0, seconds, TimeUnit.SECONDS);
	}

	/** Each run after the first waits the delay after the previous one ends. */
	public static void scheduleWithFixedDelay(final Runnable task, long initialDelay, final long delay,
			final TimeUnit unit) {
		handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				task.run();
				handler().postDelayed(this, unit.toMillis(delay));
			}
		}, unit.toMillis(initialDelay));
	}
}
