/*
 * Sends a periodic HTTPS heartbeat for the logged-in account and passes matching server replies to
 * the SDK callback. startHeartbeat loads the endpoint, game part and interval from the cached
 * "heartbeat" JSON on its first successful call, then parses the login JSON into static fields. On
 * the first call with an account it schedules a task that rebuilds the ttl query value from those
 * fields on every tick and calls getHTTPServer. stopHeartbeat only clears the loop flag, and a
 * later startHeartbeat sets it again. The same schedule stays in place because isStart is never
 * reset.
 */
package com.dh.update;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.dh.callback.IDHSDKCallback;
import com.dh.framework.manager.CacheManager;
import com.dh.log.DHExecutorManager;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHDeviceUtils;
import com.jalmezo.navigation.age.JsonUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import net.tsz.afinal.http.AjaxCallBack;

import org.json.JSONException;
import org.json.JSONObject;

public class DHHeartbeatManager {

	/**
	 * Holds the cached heartbeat configuration that Gson fills from JSON: the endpoint URL, the
	 * game part sent in ttl, and the period in minutes.
	 */
	class HeartbeatItem {
		String acptapi;
		String gamepart;
		int interval;

		public int getInterval() {
			return interval;
		}

		public void setInterval(int i) {
			interval = i;
		}

		public String getAcptapi() {
			return acptapi;
		}

		public void setAcptapi(String acptapi) {
			this.acptapi = acptapi;
		}

		public String getGamepart() {
			return gamepart;
		}

		public void setGamepart(String gamepart) {
			this.gamepart = gamepart;
		}

	}

	/**
	 * Set at most once per process, by the first startHeartbeat that finds a usable cached config;
	 * later calls reuse it without reading the cache again.
	 */
	static HeartbeatItem mHeartbeat;
	private static IDHSDKCallback mDhsdkCallback;
	private static boolean isStart = false;

	private static String logintype = "";
	private static String accountid = "";
	private static String dev_uuid = "";
	private static String token = "";
	/**
	 * Volatile because the scheduler thread reads it while startHeartbeat and stopHeartbeat write
	 * it from other threads.
	 */
	static volatile boolean loop = false;

	/*** need to start the heartbeat **/
	public static void startHeartbeat(Context context, String uuid,
			IDHSDKCallback dhsdkCallback) {

		if (mHeartbeat == null) {
			String heartbeatStr = CacheManager.getString("heartbeat");
			if (TextUtils.isEmpty(heartbeatStr)) {
				return;
			}
			// A parse failure returns null, which leaves mHeartbeat null, so the check below
			// returns and the cache is read again on the next call.
			HeartbeatItem item = JsonUtils.fromJson(
					heartbeatStr, HeartbeatItem.class);
			if (item != null) {
				mHeartbeat = item;
			}
			if (mHeartbeat == null || TextUtils.isEmpty(mHeartbeat.getAcptapi())) {
				DHLogger.d("dh heartbeat  is null");
				return;
			}
		}
		DHLogger.d("dh heartbeat " + uuid);

		try {
			// A missing key throws at that getString. Fields set before it keep their new values
			// and the rest keep the previous call's values. For example, with no "logintype" key,
			// accountid and token update while logintype and dev_uuid stay as they were.
			JSONObject jsonObject = new JSONObject(uuid);
			accountid = jsonObject.getString("accountid");
			token = jsonObject.getString("token");
			logintype = jsonObject.getString("logintype");

			dev_uuid = jsonObject.getString("mobileinfo");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		if (TextUtils.isEmpty(accountid)) {
			DHLogger.d("dh heartbeat accountid isNull");
			return;
		} else {
			// The callback is replaced on every call that has an account, even while the schedule
			// is already running, so replies go to the newest callback.
			mDhsdkCallback = dhsdkCallback;
			loop = true;
			// isStart makes start run once, so repeated logins only update the fields and the loop
			// flag instead of adding another schedule.
			if (!isStart) {
				isStart = true;
				DHLogger.d("dh heartbeat begin start");
				start(context);
			}
		}

	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private static void start(final Context context) {
		if (mHeartbeat == null || TextUtils.isEmpty(mHeartbeat.getAcptapi())) {
			DHLogger.d("dh heartbeat mHeartbeat isNull " + mHeartbeat.getAcptapi());
			return;
		}
		// The first run has a delay of 0 and the period is the configured interval in minutes,
		// read once here. Changing the cached interval later has no effect on the running
		// schedule.
		DHExecutorManager.scheduleWithFixedDelay(new Runnable() {
			@Override
			public void run() {
				// While stopped, the task skips its request; a later startHeartbeat sets loop again.
				if (!loop) {
					return;
				}
				// The ttl is rebuilt on every tick, so a new login picked up by startHeartbeat is
				// used by the next request.
				String ttl = getHeartbeatParam(context);

				getHTTPServer(context, mHeartbeat.getAcptapi(), ttl,
						new AjaxCallBack() {
							@Override
							public void onSuccess(Object t) {
								super.onSuccess(t);
							}

							@Override
							public void onFailure(Throwable t, int errorNo,
									String strErr) {
								super.onFailure(t, errorNo, strErr);
							}
						});
			}
		}, 0, mHeartbeat.getInterval(), TimeUnit.MINUTES);
	}

	public static void stopHeartbeat() {
		loop = false;
	}

	static String getHeartbeatParam(Context context) {
		String lt = "0";
		// Any logintype not listed, including "", keeps the default code "0". For example,
		// "LoginType_Reg" gives "9".
		switch (logintype) {
		case "LoginType_Kd":
			lt = "5";
			break;
		case "LoginType_Reg":
			lt = "9";
			break;
		case "LoginType_Quick_Visitor":
			lt = "10";
			break;
		case "LoginType_Quick_History":
			lt = "11";
			break;
		case "LoginType_Common":
			lt = "1";
			break;
		case "LoginType_Quick_Tjl":
			lt = "2";
			break;
		}

		// Seven comma-joined fields in a fixed order. With accountid "a1", appId "100", code "9",
		// token "t", device MD5 "m", game part "g" and channel "c", the result is
		// "a1,100,9,t,m,g,c".
		String ttl = accountid + "," + CacheManager.getString("dh_appId")
				+ "," + lt + "," + token + ","
				+ DHDeviceUtils.getDeviceMD5(context) + ","
				+ mHeartbeat.getGamepart() + ","
				+ CacheManager.getString("dh_channelId");

		return ttl;
	}

	@SuppressLint("NewApi")
	static void getHTTPServer(final Context context, String url, String ttl,
			final AjaxCallBack callBack) {
		HttpsURLConnection conn = null;
		try {
			// URL-encoding turns the commas into %2C, so the whole ttl travels as one query value.
			url += "?" + "ttl=" + URLEncoder.encode(ttl, "UTF-8");
			DHLogger.d(url);

			URL realUrl = new URL(url);
			// The cast requires an https endpoint.
			conn = (HttpsURLConnection) realUrl.openConnection();
			conn.setSSLSocketFactory(getDefaultSSLSocketFactory());
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			conn.setRequestProperty("Charset", "UTF-8");
			conn.setRequestMethod("GET");
			// Each timeout is 5 seconds. A timeout surfaces as an IOException, which goes to the
			// IOException branch below and reports onFailure.
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			int code = conn.getResponseCode();
			if (HttpsURLConnection.HTTP_OK == code) {
				if (callBack != null) {
					// onSuccess fires on the status code alone, before the body is read or parsed.
					callBack.onSuccess("post json success");
				}

				InputStream is = conn.getInputStream();
				if (is != null) {
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(is));
					StringBuilder result = new StringBuilder();
					String line = "";
					// Lines are appended with no separator, which JSON parsing tolerates.
					while ((line = reader.readLine()) != null) {
						result.append(line);
					}

					String str_result = result.toString();
					if (!TextUtils.isEmpty(str_result)) {
						DHLogger.d(str_result);
						try {
							// The body must be an object with a "data" object. Otherwise the
							// JSONException is printed and no SDK callback happens.
							JSONObject jsonObject = new JSONObject(str_result);
							final JSONObject data = jsonObject
									.getJSONObject("data");
							// The dev_uuid check and the account_id check below run independently.
							// When both match, the callback is posted twice with the same data.
							if (data.has("dev_uuid")) {
								String str = data.getString("dev_uuid");
								if (dev_uuid.equals(str)) {
									// The work runs on the scheduler thread, so the SDK callback
									// is posted to the UI thread of the Activity passed to
									// startHeartbeat.
									Activity activity = (Activity) context;
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											String str = data.toString();
											// Result code 32 with status 0 and the whole "data"
											// object as JSON text.
											mDhsdkCallback
													.onDHSDKResult(
															32,
															0, str);
										}
									});

								}

							}
							if (data.has("account_id")) {
								String str = data.getString("account_id");
								if (accountid.equals(str)) {
									Activity activity = (Activity) context;
									activity.runOnUiThread(new Runnable() {

										@Override
										public void run() {
											String str = data.toString();
											mDhsdkCallback
													.onDHSDKResult(
															32,
															0, str);
										}
									});

								}
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}
			} else {
				if (callBack != null) {
					// A non-200 status reports a null throwable and errorNo 0, with the status
					// code in the message.
					callBack.onFailure(null, 0, "post json error "
							+ code);
				}

			}
		} catch (MalformedURLException e) {
			if (callBack != null) {
				callBack.onFailure(e, 0, "post json error " +
						e.toString());
			}

		} catch (IOException e) {
			e.printStackTrace();
			if (callBack != null) {
				callBack.onFailure(e, 0, "post json error " +
						e.toString());
			}

		} finally {
			// Runs on every path once a connection was opened, including after failures.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Builds a fresh TLS context on each request. The missing-algorithm case is turned into an
	 * AssertionError rather than returned as null.
	 */
	private static synchronized SSLSocketFactory getDefaultSSLSocketFactory() {
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// null trust managers select the platform's default certificate validation
			context.init(null, null, null);

			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new AssertionError();
		}
	}
}
