/*
 * Device and time helpers for log fields: the current time as a local date-time string or as whole
 * Unix seconds, random strings of letters and digits drawn from SecureRandom, and an MD5 hex
 * digest of the device's ANDROID_ID.
 */
package com.dh.log.base.util;

import android.content.Context;
import android.provider.Settings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DHDeviceUtils {

	private static final String LETTERS_AND_DIGITS =
			"abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	/** The uplink's measurements; nothing fills it yet. */
	public static class UpsInfo {
	}

	/** Now, as "yyyy-MM-dd HH:mm:ss". */
	public static String getCurrentDate() {
		// A new SimpleDateFormat per call avoids sharing one, as that class is not thread-safe;
		// Locale.US keeps the digits ASCII whatever the device locale.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
	}

	/** Now, in Unix seconds. */
	public static String getCurrentTime() {
		// Integer division truncates, so 12345999 ms gives "12345".
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/** length random letters and digits. */
	public static String getStringRandom(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62 letters and digits; length 0 gives "",
			// and a negative length throws from the StringBuilder constructor.
			sb.append(LETTERS_AND_DIGITS.charAt(RANDOM.nextInt(LETTERS_AND_DIGITS.length())));
		}
		return sb.toString();
	}

	/** The MD5 hex of the device's ANDROID_ID. */
	public static String getDeviceMD5(Context context) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			// String.valueOf turns a null ANDROID_ID into the text "null" instead of throwing;
			// getBytes uses the platform's default charset.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(androidId).getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// %02x keeps leading zeros, so each of the 16 digest bytes gives two hex digits,
				// 32 in all; a byte of -1 prints as ff.
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5, so this branch is treated as unreachable.
			throw new AssertionError(e);
		}
	}
}
