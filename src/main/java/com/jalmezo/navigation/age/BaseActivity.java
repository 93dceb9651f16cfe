/*
 * Base Activity that hands each lifecycle and input callback to the DHSDKHelper singleton after
 * the framework's own handling. In onCreate it also sets a full-screen, title-less window that
 * keeps the screen on. It also offers app restart helpers and logging helpers that write to both
 * android Log (tag "RCLog") and DHLogger with type "401".
 */
package com.jalmezo.navigation.age;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dh.DHSDKHelper;
import com.dh.log.DHLogger;
import com.dh.log.base.util.DHLogJson;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must call setContentView only after super.onCreate, because
        // requestWindowFeature below has to run before any content is added.
        DHSDKHelper.getInstance().onCreate(this);

        //此处用于隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //此处用于保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //此处用于隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }


    @Override
    protected void onStart() {
        super.onStart();
        DHSDKHelper.getInstance().onStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        DHSDKHelper.getInstance().onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        DHSDKHelper.getInstance().onPause(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DHSDKHelper.getInstance().onStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DHSDKHelper.getInstance().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        DHSDKHelper.getInstance().onNewIntent(this, intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        DHSDKHelper.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        DHSDKHelper.getInstance().onBackPressed(this);
    }

    /**
     * 启动闪屏页并结束当前进程
     */
    public void restartApp(){
        // FLAG_ACTIVITY_NEW_TASK is added to the intent, and the process is killed right after the
        // start request, so SplashActivity comes up in a new process.
        Intent intent = new Intent(BaseActivity.this, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseActivity.this.startActivity(intent);
        Process.killProcess(Process.myPid());
    }
    /**
     * 重新启动应用程序
     */
    private void restartApplication(){
        // Unlike restartApp, this relaunches the package's launcher activity with CLEAR_TOP and
        // leaves the process running.
        final Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * 输出日志用于调试
     *
     * @param msg
     */
    protected void debugLog(String msg) {
        Log.d("RCLog", msg);
    }

    protected void errorLog(String msg) {
        Log.e("RCLog", msg);
    }

    protected void dhDLog(String eventid) {
        // Passes an empty subid, so no sub_event_id is added.
        dhDLog(eventid, "");
    }

    protected void dhDLog(String buename, String subid) {
        debugLog("dhDLog:" + buename + (TextUtils.isEmpty(subid) ? "" : " - " + subid));
        // The log text is the last "::" segment. For example, "Game::Login" gives "Login", and a
        // name without "::" is used whole.
        String[] array = buename.split("::");
        String logstr = array[array.length - 1];
        if (TextUtils.isEmpty(subid)) {
            DHLogger.d(buename, "401", DHLogJson.Json().log(logstr).toJson());
        } else {
            DHLogger.d(buename, "401", DHLogJson.Json().data("sub_event_id", subid).log(logstr).toJson());
        }
    }

    protected void dhELog(String msg) {
        dhELog(msg, "");
    }

    protected void dhELog(String buename, String logstr) {
        errorLog("dhELog:" + buename + " - " + logstr);
        // The "::" tail of buename is used only when no explicit log text is given.
        if (TextUtils.isEmpty(logstr)) {
            String[] array = buename.split("::");
            logstr = array[array.length - 1];
        }

        DHLogger.e(buename, "401", DHLogJson.Json().log(logstr).toJson());
    }
}
