/*
 * Turns game event JSON into enriched log records and posts them to a configured server, keeping
 * failed posts in a local file for later resend. log() checks the event, merges the caller's JSON
 * over the entity's base JSON in getData, starts the ping loop on first use and hands the result
 * to postLog on the executor. postLog adds account fields, time fields and random ids, strips keys
 * per event type in trackFilter, then posts through syncPost, which retries and finally appends to
 * the local file. setEntity must run first, since it supplies the url, ping targets, gapTime and
 * dev_test switch that the other methods read.
 */
package com.dh.log.game;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.dh.log.DHExecutorManager;
import com.dh.log.DHLogger;
import com.dh.log.base.info.DHBaseHandler;
import com.dh.log.base.info.DHInitEntity;
import com.dh.log.base.util.DHDeviceUtils;
import com.dh.log.base.util.DHLogJson;
import com.dh.log.base.util.DHUtils;
import com.dh.log.callback.DHHttpCallBack;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * this is dhsdk game log module,used to report log to remote server,save to local and ping delay
 * 
 *
 */
public final class DHGameHandler extends DHBaseHandler {

	/**
	 * Set on the first postLog call so that the local file is read back and resent only once per
	 * instance; it is set before the read, so a failed replay is not tried again.
	 */
	boolean isPostLocalLog = false;
	
	/**
	 * Holds the value that tag() reports for this handler.
	 */
	public class GameType {
		public final static String GAME_SERVER = "101";//游戏服务器日志
	}

	/**
	 * Filled by setEntity and read and changed by the scheduled ping task; each setEntity call
	 * appends without clearing.
	 */
	private List<PingItem> pingList = new ArrayList<PingItem>();
	
	/**
	 * pingValue collects average round-trip times between posts, joined with "-", and is emptied
	 * after each post.
	 */
	public class PingItem{
		public String pingIp;
		public String pingAlias;
		public String pingValue;
	}

	/**
	 * ping是否开始
	 */
	private volatile boolean isBegin = false;
	
	/**
	 * Number of ping ticks between two posts of the collected values; read from time_interval.
	 */
	private int gapTime = 0;
	
	/**
	 * Account fields cached from the last log that carried account_id and copied into later logs
	 * that lack it; they stay empty strings until such a log arrives.
	 */
	private String account_id = "";
	private String account_type = "";
	private String account_name = "";
	private String role_id = "";
	private String zid = "";
	
	private DHDeviceUtils.UpsInfo mUpsInfo = null;
	
	  /**
	   * Path suffixes such as dev_test/ and ping_ip_list/ are appended directly, with no separator
	   * added.
	   */
	  private String url = "";//服务器的url
	  private boolean useDevTest = false;//是否使用dev_test地址
	/**
	 * 获取data
	 * @param data
	 * @return
	 */
	private JSONObject getData(String data) {
		// Returns null on empty data or when either the base JSON or data fails to parse. Keys in
		// data override base keys, and every value goes through getString, so numbers become
		// strings: base {"a":"1","b":"2"} with data {"b":3} gives {"a":"1","b":"3"}.
		JSONObject con = null;
		if (TextUtils.isEmpty(data)) {
			return null;
		} else {
			String base = entity.getBaseJson();
			try {
				con = new JSONObject(base);
				JSONObject dataObj = new JSONObject(data);
				Iterator<String> keys = dataObj.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					String value = dataObj.getString(key);
					con.put(key, value);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				con = null;
			}
		}
		return con;
	}

	
	@Override
	public String tag() {
		return GameType.GAME_SERVER;
	}
	
	
	/**
	 * Runs on the executor thread; it fills map in place before posting.
	 */
	private void postLog(String eventType,String type,JSONObject map){
		if(map.has("role_name")){
			try {
				String role_name = map.getString("role_name");
				zid = map.optString("zid", zid);
				// Base64.DEFAULT wraps long output and ends it with a newline, so newlines are
				// stripped before the encoded name replaces the plain one.
				String brole_name = new String(Base64.encode(role_name.getBytes(), Base64.DEFAULT), "UTF-8");
				map.put("role_name", brole_name.replace("\n", ""));//上传base64 加密后的rolename
			} catch (UnsupportedEncodingException | JSONException e1) {
				e1.printStackTrace();
			}
		} 
		
		// A log with account_id refreshes the cache; one without it gets the cached values, so
		// later events keep the last known account.
		if(map.has("account_id")){
			try {
				account_id = map.getString("account_id");
				account_name = map.optString("account_name");
				account_type = map.optString("account_type");
			} catch (JSONException e) {
			}
		} else {

			try {
				map.put("account_id", account_id);
				map.put("account_name", account_name);
				map.put("account_type", account_type);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
	    // Each record gets its own 32-character random session_id and record_id, so two records
	    // never share them through this code.
	    try {
			map.put("client_time", DHDeviceUtils.getCurrentDate());
			map.put("log_type", eventType);
			map.put("timestamp", DHDeviceUtils.getCurrentTime());
			map.put("session_id", DHDeviceUtils.getStringRandom(32));
			map.put("record_id", DHDeviceUtils.getStringRandom(32));
    	} catch (JSONException e) {
			e.printStackTrace();
		}
		// The pay counter lives in SharedPreferences and is committed before the record is sent,
		// so it keeps counting across restarts even if the post fails; the first pay log sends
		// "1".
		if ("pay".equals(eventType)) {
			SharedPreferences sp = entity.getContext().getSharedPreferences("dh_sdk_setting", Context.MODE_PRIVATE);
			long payCountAll = sp.getLong("pay_cnt_all", 0);
			payCountAll += 1;
			sp.edit().putLong("pay_cnt_all", payCountAll).commit();
			try {
				map.put("pay_cnt_all", String.valueOf(payCountAll));
				map.put("currency_unit", "100");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		DHLogger.d(eventType + " data compose success ");
		// Filtering runs after enrichment, so keys added above, such as account_name for gmoney,
		// are removed too.
		trackFilter(eventType, map);
		
		String log = map.toString();
		// Each record is sent as a one-element JSON array, the same shape that failed posts are
		// saved in and read back as.
		final String content = "[" + log + "]";

		// The dev_test suffix applies both to the live post and to the local replay below.
		String nurl = url;
		if(useDevTest){
			nurl = url + "dev_test/";
		}
		// Starts the retry chain at attempt 0.
		syncPost(entity.getContext(), nurl, content, 0);
		
		if(!isPostLocalLog){
			isPostLocalLog = true;
			List<JSONArray> array = DHUtils.readFile(this.getLocalFilePath());
			final List<JSONArray> removeArray = new ArrayList<JSONArray>();
			if (array != null && array.size() > 0) {
				DHLogger.d("local+ array size " + array.size());
				for (final JSONArray item : array) {
					String dataItem = item.toString();
					DHLogger.d(dataItem);
					// Each saved array is posted on its own; its success callback records it in
					// removeArray.
					DHUtils.syncPost(entity.getContext(), nurl, dataItem, new DHHttpCallBack<String>() {
						public void onSuccess(String t) {
							removeArray.add(item);
						};
						public void onFailure(Throwable t, int errorNo, String strMsg) {
						};
					});
				}
				// Arrays recorded as sent by the time this point is reached are dropped from the
				// list; the rest are kept.
				if(removeArray.size() == 0){
					
				} else {
					for(JSONArray item : removeArray){
						array.remove(item);
					}
				}
				
				// The file is cleared and then rewritten in append mode, one entry per remaining
				// array, so only unsent entries are left.
				DHUtils.clearInfoForFile(this.getLocalFilePath());
				
				for (JSONArray remaining : array) {
					DHUtils.writeStringToFile(remaining.toString(), this.getLocalFilePath(), true);
				}
			}
		}
	}
	
	/*
	 * ups_delay 
	 * ups_fps
	 * logout create_char
	 * login
	 * pay_client
	 * guidestep
	 * mall
	 * gmoney
	 * map_pve map_pvp
	 * */

	
	@Override
	public void log(final String eventType, final String type, String data) { 

		// These two event types are dropped before any work, so their trackFilter cases are not
		// reached from here.
		if("ups_delay".equals(eventType) || "ups_fps".equals(eventType)){
			return;
		}
		// With no url from setEntity, events are discarded rather than queued.
		if (TextUtils.isEmpty(url)) {
			DHLogger.d("track url is null");
			return;
		}
		
		final JSONObject map = getData(data);
		// A failed merge is reported through DHLogger with the raw data, and the event is dropped.
		if (map == null) {
			DHLogger.d("000000::SDK_CLIENT_TRACK_POST", "401",
					DHLogJson.Json().log(data).toJson());
			return;
		}

		// The first valid event starts the ping loop; later events only post.
		if(!isBegin){
			isBegin = true;
			startPingLoop();
		}
		
		// Posting is moved off the caller's thread, so log returns right away.
		DHExecutorManager.post(new Runnable() {
			
			@Override
			public void run() {
				postLog(eventType, type, map);
				
			}
		});
		
	}

	/**
	 * The level-based variant does nothing in this handler.
	 */
	@Override
	public void log(String identify, String type, String log, char level) {
		
	}
	
	/**
	 * Ping ticks since the last post; only the scheduled task reads or changes it.
	 */
	int count = 0;
	
	/**
	 * With an empty ping list this returns without scheduling, and since log has already set
	 * isBegin, the loop is not started for this instance.
	 */
	private void startPingLoop(){
		if (pingList.size() == 0) {
			DHLogger.d("startPingLoop zise == 0");
			return;
		}
		JSONObject con = null;
		String base = entity.getBaseJson();
		try {
			con = new JSONObject(base);
			con.put("log_type", "comm_delay");
			con.put("RSSI", "");
			con.put("hot_name", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// One shared template is reused; each item's fields overwrite it and a toString round-trip
		// makes an independent copy per array element.
		final JSONObject map = con;
		DHLogger.d("startPingLoop");
		DHExecutorManager.scheduleWithFixedDelay(new Runnable() {

			@Override
			public void run() {
				// With gapTime 2 the ticks go: ping (count 1), ping (count 2), post (count back to
				// 0), ping again. The post branch returns early, so it skips both pinging and the
				// increment.
				if (count == gapTime) {
					count = 0;
					final JSONArray array = new JSONArray();
					for (PingItem ping : pingList) {
						
						try {
							map.put("p_ip", ping.pingIp);
							map.put("p_alias", ping.pingAlias);
							map.put("p_server", ping.pingValue);
							// Cleared after copying, so the next window starts empty.
							ping.pingValue = "";
							// 每个ping项放入独立的副本
							array.put(new JSONObject(map.toString()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} 
					final String data = array.toString();
					// Ping results go to url + "ping_ip_list/" without the dev_test suffix and
					// with no retry or local save.
					DHUtils.syncPost(entity.getContext(),url+"ping_ip_list/" , array.toString(), new DHHttpCallBack<String>() {
						public void onSuccess(String t) {
							DHLogger.d("DHGameHandler post success " + url+"ping_ip_list/ " + data);
						};
						public void onFailure(Throwable t, int errorNo, String strMsg) {
						};
					});
					return;
				}
				
				for(PingItem item : pingList){
					try {
						// Empty targets are skipped, and so are targets starting with "-", so they
						// are not read as ping options.
						if (TextUtils.isEmpty(item.pingIp) || item.pingIp.startsWith("-")) {
							continue;
						}
						// Arguments are passed as an array, so no shell parses them; -c 3 sends
						// three requests and -w 1 sets the deadline.
						Process process = Runtime.getRuntime().exec(
								new String[] { "ping", "-c", "3", "-w", "1", item.pingIp });
						InputStream input = process.getInputStream();
						BufferedReader in = new BufferedReader(new InputStreamReader(input));
						String line;
						while ((line = in.readLine()) != null) {
							// For a summary line "rtt min/avg/max/mdev = 10.1/20.2/30.3/1.0 ms",
							// the text after "=" with "ms" removed splits into four parts and
							// split[1] gives "20.2", the average.
							if (line.contains("min")) {
								DHLogger.d(line) ;
								String midStr = line.substring(line.indexOf("=") + 1).replace("ms", "").trim();
								String[] split = midStr.split("/");
								// A line with fewer than three parts adds nothing.
								if(split == null || split.length <= 2){
									
								} else {
									// Values build up across ticks, for example "20.2" and then
									// "20.2-18.7", until the next post clears them.
									if(TextUtils.isEmpty(item.pingValue)){
										item.pingValue = split[1];
									} else {
										item.pingValue += "-" + split[1];
									}
								}
							}
						}
						process.destroy();
					} catch (IOException e) {
						e.printStackTrace();
					}
					DHLogger.d(item.pingValue);
				}
				// Only ping ticks advance the counter.
				count++;
			}
		}, 60);
	}	
	
	
	/**
	 * count is the attempt number: failures at 0 through 3 try again, and a failure at 4 appends
	 * json to the local file, so a record is tried five times before it is saved.
	 */
	public void syncPost(final Context context,final String url,final String json,final int count){
		DHUtils.syncPost(context, url , json, new DHHttpCallBack<String>() {

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				DHLogger.d("DHGameHandler post error " + url + " " + strMsg);
				if(count < 4){
					syncPost(context, url, json, count + 1);
				} else {
					DHUtils.writeStringToFile(json, getLocalFilePath(), true);
				}
			}

			@Override
			public void onSuccess(String t) {
				DHLogger.d("DHGameHandler post success " + url+" "  + json);
			}
		});
	}
	
	/**
	 * Removes keys from data in place; a null object, empty type or unlisted type leaves it
	 * unchanged.
	 */
	private void trackFilter(String log_type, JSONObject data){
	    if(TextUtils.isEmpty(log_type)||null==data)return;
     
	    switch (log_type){
	        // create_char, logout, login and pay_client each remove the same six keys.
	        case "create_char"://创建角色日志
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        // gmoney, map_pvp, map_pve, mall and guidestep each remove the same 22 device, account
	        // and app keys.
	        case "gmoney":
        	            data.remove("dev_osver");
                    data.remove("dev_res");
                    data.remove("network_type");
                    data.remove("dev_brand");
                    data.remove("dev_model");
                    data.remove("dev_imei");
                    data.remove("dev_mac");
                    data.remove("dev_language");
                    data.remove("android_id");
                    data.remove("dev_lon");
                    data.remove("dev_lat");
                    data.remove("account_name");
                    data.remove("account_type");
                    data.remove("pkg_name");
                    data.remove("channel_name");
                    data.remove("app_ver");
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        case "map_pvp":
	        	    data.remove("dev_osver");
                    data.remove("dev_res");
                    data.remove("network_type");
                    data.remove("dev_brand");
                    data.remove("dev_model");
                    data.remove("dev_imei");
                    data.remove("dev_mac");
                    data.remove("dev_language");
                    data.remove("android_id");
                    data.remove("dev_lon");
                    data.remove("dev_lat");
                    data.remove("account_name");
                    data.remove("account_type");
                    data.remove("pkg_name");
                    data.remove("channel_name");
                    data.remove("app_ver");
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        case "map_pve":
	        	    data.remove("dev_osver");
                    data.remove("dev_res");
                    data.remove("network_type");
                    data.remove("dev_brand");
                    data.remove("dev_model");
                    data.remove("dev_imei");
                    data.remove("dev_mac");
                    data.remove("dev_language");
                    data.remove("android_id");
                    data.remove("dev_lon");
                    data.remove("dev_lat");
                    data.remove("account_name");
                    data.remove("account_type");
                    data.remove("pkg_name");
                    data.remove("channel_name");
                    data.remove("app_ver");
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        case "mall":
	        	    data.remove("dev_osver");
                    data.remove("dev_res");
                    data.remove("network_type");
                    data.remove("dev_brand");
                    data.remove("dev_model");
                    data.remove("dev_imei");
                    data.remove("dev_mac");
                    data.remove("dev_language");
                    data.remove("android_id");
                    data.remove("dev_lon");
                    data.remove("dev_lat");
                    data.remove("account_name");
                    data.remove("account_type");
                    data.remove("pkg_name");
                    data.remove("channel_name");
                    data.remove("app_ver");
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        case "guidestep":
	        	    data.remove("dev_osver");
                    data.remove("dev_res");
                    data.remove("network_type");
                    data.remove("dev_brand");
                    data.remove("dev_model");
                    data.remove("dev_imei");
                    data.remove("dev_mac");
                    data.remove("dev_language");
                    data.remove("android_id");
                    data.remove("dev_lon");
                    data.remove("dev_lat");
                    data.remove("account_name");
                    data.remove("account_type");
                    data.remove("pkg_name");
                    data.remove("channel_name");
                    data.remove("app_ver");
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        case "logout":
	                data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
	        case "login":
	            data.remove("dev_os_custom");
                data.remove("dev_osver_custom");
                data.remove("third_account_id");
                data.remove("third_account_name");
                data.remove("ad_id");
                data.remove("user_ip");
	            break;
	        // ups_fps removes the same keys as ups_delay plus dev_lon and dev_lat.
	        case "ups_fps":
	        	    data.remove("android_id");
                    data.remove("account_name");
                    data.remove("account_type");
                    data.remove("dev_mac");
                    data.remove("ad_channel");
                    data.remove("ad_subchannel");
                    data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("dev_lon");
                    data.remove("dev_lat");
                    data.remove("ad_id");
                    data.remove("ad_type");
                    data.remove("channel_name");
                    data.remove("user_ip");
	            break;
	        case "ups_delay":
	        	    data.remove("android_id");
                data.remove("account_name");
                data.remove("account_type");
                data.remove("dev_mac");
                data.remove("ad_channel");
                data.remove("ad_subchannel");
                data.remove("dev_os_custom");
                data.remove("dev_osver_custom");
                data.remove("third_account_id");
                data.remove("third_account_name");
                data.remove("ad_id");
                data.remove("ad_type");
                data.remove("channel_name");
                data.remove("user_ip");
                break;
	        case "pay_client":
	                data.remove("dev_os_custom");
                    data.remove("dev_osver_custom");
                    data.remove("third_account_id");
                    data.remove("third_account_name");
                    data.remove("ad_id");
                    data.remove("user_ip");
	            break;
   
	    }
	    
	}
	
	/**
	 * super.setEntity runs first so that entity is set for the rest of the handler.
	 */
	@Override
	public void setEntity(DHInitEntity entity) {
		super.setEntity(entity);
		
		String config = entity.getConfig();
		DHLogger.d("DHGameHandler  config " + config);
		url = entity.getUrl();
		try {
			if(TextUtils.isEmpty(config)){
				
			} else {
				JSONObject data = new JSONObject(config);
				// ping_ip_list holds JSON as a string, so it is parsed a second time. An entry
				// missing ip or alias throws; entries added before it stay, and the rest of the
				// config, including dev_test, is skipped.
				if(data.has("ping_ip_list")){				
					String ping_list = data.getString("ping_ip_list");
					JSONObject ip_list = new JSONObject(ping_list);
					JSONArray array = ip_list.getJSONArray("iplist");
					for(int i = 0 ; i < array.length() ; i++){
						JSONObject ipItem = array.getJSONObject(i);
						PingItem item = new PingItem();
						item.pingIp = ipItem.getString("ip");
						item.pingAlias = ipItem.getString("alias");
						pingList.add(item);
					}
					
					if(ip_list.has("time_interval")){
						gapTime = Integer.parseInt(ip_list.getString("time_interval"));
					}
				}
				// getString turns a boolean true into "true", so both the string and the boolean
				// enable dev_test; any other value leaves it off.
				if(data.has("dev_test")){
					JSONObject dev = data.getJSONObject("dev_test");
					if(dev.has("status")){
			           String sts = dev.getString("status");
			           if("true".equals(sts))
			           {
			        	   useDevTest = true;
			           }
					}
				}
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}
}
