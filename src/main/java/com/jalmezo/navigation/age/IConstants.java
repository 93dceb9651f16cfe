package com.jalmezo.navigation.age;

/**
 * Upgrade-check endpoint, an HTTPS address built into the app. SplashActivity lets the system
 * property upgrade.link replace it.
 */
public interface IConstants {
    // 升级检测接口地址
    String UPGRADE_LINK = "https://api.example/version.php";
}
