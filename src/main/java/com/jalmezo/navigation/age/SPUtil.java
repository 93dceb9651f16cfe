package com.jalmezo.navigation.age;

import android.content.Context;

/**
 * Keeps the last good version info as JSON, for a start without a connection.
 */
public class SPUtil {
    private static final String PREFS = "game_settings";
    private static final String KEY_UPGRADE_INFO = "upgradeInfo";

    public static void saveUpgradeInfo(Context context, UpgradeInfo info) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_UPGRADE_INFO, JsonUtils.toJson(info)).apply();
    }

    /**
     * Returns null when none is saved.
     */
    public static UpgradeInfo getUpgradeInfo(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_UPGRADE_INFO, null);
        return JsonUtils.fromJson(json, UpgradeInfo.class);
    }
}
