/*
 * String constants that name runtime modes (local, online, hybrid) and URL actions: open a URL,
 * open app details, or download an APK.
 */
package com.jalmezo.navigation.age;

public interface IRuntime {
    // 本地模式
    String RT_LOCAL = "local";
    // 在线模式
    String RT_ONLINE = "online";
    // 混合模式
    String RT_HYBRID = "hybrid";
    // 打开URL
    String UM_OPEN_URL = "openurl";
    // 打开应用详情
    String UM_OPEN_APP_DETAIL = "openappdetail";
    // 下载APK
    String UM_DOWNLOAD_APK = "downloadapk";
}
