package com.jalmezo.navigation.age;

import android.net.Uri;

import java.io.File;

/**
 * Game screen for the "hybrid" runtime: the preloaded index.html under preloadPath when it is
 * there, else the game page.
 */
public class MainActivity extends OLRuntimeActivity {

    @Override
    protected String getGameUrl() {
        File index = new File(getIntent().getStringExtra("preloadPath"), "index.html");
        return index.exists() ? Uri.fromFile(index).toString() : super.getGameUrl();
    }
}
