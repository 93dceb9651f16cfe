package com.jalmezo.navigation.age;

/**
 * Upgrade-check endpoint, a fixed HTTPS address built into the app.
 */
public interface IConstants {
    // 升级检测接口地址
    String UPGRADE_LINK = "https://api.example/version.php";
}
