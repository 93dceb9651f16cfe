package com.jalmezo.navigation.age;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Game screen for the "online" runtime: the game page in a WebView with JavaScript on.
 */
public class OLRuntimeActivity extends BaseActivity {

    private UpgradeInfo upgradeInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        upgradeInfo = JsonUtils.fromJson(getIntent().getStringExtra("upgradeInfo"), UpgradeInfo.class);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        setContentView(webView);
        webView.loadUrl(getGameUrl());
    }

    protected String getGameUrl() {
        return upgradeInfo.getGameurl();
    }
}
