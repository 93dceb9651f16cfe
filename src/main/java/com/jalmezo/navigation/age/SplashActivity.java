/*
 * Runs the launch screen: it fetches the version response, falls back to the last saved copy when
 * the request fails, and then routes into the game runtime. Control passes through HTTP callbacks
 * from requestVerInfo to checkAPKVer and verifyGameRuntime, then to gotoPlayGame. When a newer APK
 * exists, a dialog replaces that path and leads to a store page, a browser or a download. A
 * downloaded APK is installed only if its signing certificates match the installed app. All steps
 * read the shared upgradeInfo field, so they must run only after a callback has set it.
 */
package com.jalmezo.navigation.age;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dh.DHSDKHelper;
import com.dh.framework.utils.DHUIHelper;
import com.steven.fileprovider.FileProvider8;

import java.io.File;
import java.util.Arrays;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;

public class SplashActivity extends BaseActivity {

    private ProgressBar progressBar;
    /**
     * Internal files directory plus "/games/", handed to the game activity as the "preloadPath"
     * extra.
     */
    private String preloadPath;
    private TextView loadingTip;
    /**
     * Set by either HTTP callback; later methods dereference it without null checks, so they only
     * run once it holds a non-empty runtime.
     */
    private UpgradeInfo upgradeInfo;
    /**
     * Holds the last percent seen by onLoading; nothing else in this class reads it.
     */
    private int percentTmp = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //initDHApi
        DHSDKHelper.getInstance().onCreate(this);
        setContentView(R.layout.activity_splash);
        dhDLog("110000::GAME_CLIENT_LAUNCH");

        progressBar = findViewById(R.id.progressBar);
        // Stays hidden unless downloadApk starts a download.
        progressBar.setVisibility(View.GONE);
        loadingTip = findViewById(R.id.loadingTip);
        preloadPath = getFilesDir()+"/games/";

        // Returns at once; every later step runs from the request's callbacks.
        requestVerInfo();

    }

    /**
     * 获取游戏版本信息
     */
    private void requestVerInfo() {
        dhDLog("211000::GAME_CLIENT_INIT_START");
        dhDLog("310000::GAME_CLIENT_UPDATE_CONNECT_ADDRESS");
        FinalHttp fh = new FinalHttp();
        String userAgent = DeviceUtil.getUserAgent(this);
        Log.d("SplashActivity", "UserAgent:"+userAgent);
        fh.configUserAgent(userAgent);
        // The "upgrade.link" system property, when set, overrides the built-in address.
        fh.get(System.getProperty("upgrade.link", IConstants.UPGRADE_LINK), new AjaxCallBack<String>() {
            @Override
            public void onSuccess(String s) {
                upgradeInfo = JsonUtils.fromJson(s, UpgradeInfo.class);
                // An unparsable body or a missing runtime stops here and leaves the splash screen
                // open; a toast appears only if an object was parsed.
                if (upgradeInfo == null || TextUtils.isEmpty(upgradeInfo.getRuntime())) {
                    if (upgradeInfo != null) {
                        Toast.makeText(SplashActivity.this, upgradeInfo.getErrmsg(), Toast.LENGTH_LONG).show();
                    }
                    dhELog("310002::GAME_CLIENT_UPDATE_ADDRESS_JSON_ERROR");
                    return;
                }
                // Saved so that a later failed request can still launch with this data.
                SPUtil.saveUpgradeInfo(getApplicationContext(), upgradeInfo);
                // False means the update dialog is shown and its buttons decide what happens next.
                if(checkAPKVer()) {
                    verifyGameRuntime();
                }
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                dhELog("310001::GAME_CLIENT_UPDATE_CONNECT_ADDRESS_FAILED",strMsg + "(" + errorNo + ")");
                // Falls back to the last successful response; only without one does it show the
                // connection error.
                upgradeInfo = SPUtil.getUpgradeInfo(getApplicationContext());
                if(upgradeInfo == null || TextUtils.isEmpty(upgradeInfo.getRuntime())) {
                    DHUIHelper.showConnectionFailed(SplashActivity.this, strMsg);
                } else {
                    if(checkAPKVer()) {
                        verifyGameRuntime();
                    }
                }

            }
        });
    }

    /**
     * Any runtime other than RT_ONLINE or RT_HYBRID does nothing, leaving the splash screen open.
     */
    private void verifyGameRuntime() {
        if (upgradeInfo.getRuntime().equals(IRuntime.RT_ONLINE)) {
            gotoPlayGame(true);
        } else if(upgradeInfo.getRuntime().equals(IRuntime.RT_HYBRID)){
            gotoPlayGame(false);
        }
    }

    /**
     * Returns true when the server code is not newer: with 5 installed, a server code of 5 returns
     * true, while 6 shows the dialog and returns false.
     */
    private boolean checkAPKVer() {
        int curVer = this.getVersionCode();
        if (!(upgradeInfo.getApkVerCode() > curVer)) {
            return true;
        }

        String message = upgradeInfo.getApkUpdateContent();
        if (TextUtils.isEmpty(message)) {
            message = "Good news! There's a new version available in store. Update now.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("New Version Available")
                .setMessage(message)
                .setPositiveButton("UPDATE", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // UPDATE never continues into the game; that path ends in a store page,
                        // browser or install.
                        updateApkVer();
                    }
                });

        // Only the value 0 lets the user skip the update: CANCEL and a back-press cancel both
        // continue to the game.
        if (upgradeInfo.getApkForceUpdate() == 0) {
            builder.setNeutralButton("CANCEL", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    verifyGameRuntime();
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    verifyGameRuntime();
                }
            });
        }

        AlertDialog updateDlg = builder.create();
        // With 1, the dialog cannot be dismissed, so UPDATE is the only way out.
        if (upgradeInfo.getApkForceUpdate() == 1) {
            updateDlg.setCanceledOnTouchOutside(false);
            updateDlg.setCancelable(false);
        }
        updateDlg.show();
        return false;
    }

    private void updateApkVer() {
        dhDLog("310003::GAME_CLIENT_UPDATE_WHOLE_PACKAGE");
        // The mode picks how apkUpdateUrl is used; an unmatched mode does nothing.
        String updateMode = upgradeInfo.getApkUpdateMode();
        String updateUrl = upgradeInfo.getApkUpdateUrl();
        if (updateMode.equals(IRuntime.UM_OPEN_APP_DETAIL)) {
            openAppDetailPage(updateUrl);
        } else if (updateMode.equals(IRuntime.UM_OPEN_URL)) {
            openUrlByBrowser(updateUrl);
        } else if (updateMode.equals(IRuntime.UM_DOWNLOAD_APK)) {
            downloadApk(updateUrl);
        }
    }

    //VersionCode
    public int getVersionCode() {
        // Stays 1 if the lookup of this package fails.
        int versionCode = 1;
        PackageManager pm = getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * appId is the package name; the market URI is pinned to the store package, and when no
     * activity handles it the web details page opens in a browser instead.
     */
    private void openAppDetailPage(String appId) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.setPackage("com.android.vending");
            if (intent.resolveActivity(getPackageManager()) != null) {
                startActivity(intent); // This is for Google PlayStore
            } else {
                String linkUrl = "https://play.google.com/store/apps/details?id=" + appId;
                openUrlByBrowser(linkUrl);
            }
        } catch (ActivityNotFoundException e) {
            errorLog(e.getLocalizedMessage());
            DHUIHelper.ShowToast(this, "Opening the app store failed:" + e.getLocalizedMessage());
        }
    }

    private void openUrlByBrowser(String linkUrl) {
        try {
            Intent browser = new Intent(Intent.ACTION_VIEW);
            browser.setData(Uri.parse(linkUrl));
            if (browser.resolveActivity(getPackageManager()) != null) {
                startActivity(browser);
            } else {
                DHUIHelper.ShowToast(this, "Failed to open page");
            }
        } catch (ActivityNotFoundException e) {
            errorLog("openUrlByBrowser url:" + linkUrl + ":" + e.getLocalizedMessage());
            DHUIHelper.ShowToast(this, "Failed to open page" + e.getLocalizedMessage());
        }
    }

    private void downloadApk(String url) {
        loadingTip.setText(R.string.game_updating_tip);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
        // Keeps the text after the last slash: "a/b/c.apk" gives "c.apk"; with no slash,
        // lastIndexOf is -1 and the whole string is kept.
        int lastSepPos = url.lastIndexOf("/");
        String fileName = url.substring(lastSepPos + 1, url.length());
        final String target = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath()+"/"+fileName;

        debugLog("Download apk to path:" + target);

        FinalHttp fh = new FinalHttp();
        fh.download(upgradeInfo.getApkUpdateUrl(), target, true, new AjaxCallBack<File>() {

            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
                // The ratio is computed in float before scaling: 2500 of 10000 gives 0.25, so 25.
                int percent = (int) (((float)current/count)*100);
                debugLog("Downloading... "+current+"/"+count+" "+percent+"%");
                progressBar.setProgress(percent);
                if (percentTmp != percent) {
                    percentTmp = percent;
                }
            }

            @Override
            public void onSuccess(File file) {
                super.onSuccess(file);
                debugLog("Download Success: "+file);
                installApk(file);
            }

            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
                debugLog("Download Failure: "+errorNo+","+strMsg);
                // HTTP 416 (range not satisfiable) is taken to mean the file at target is already
                // complete, so that file is installed if it exists.
                if (errorNo == 416) {
                    File apkFile = new File(target);
                    if (apkFile.exists()) {
                        installApk(apkFile);
                    }
                } else {
                    DHUIHelper.showConnectionFailed(SplashActivity.this, strMsg+"("+errorNo+")");
                }
            }

            @Override
            public void onStart() {
                super.onStart();
                debugLog("Download Start");
            }
        });
    }

    private void installApk(File file) {
        // A mismatched package is deleted so it cannot be picked up again.
        if (!hasSameSignature(file)) {
            errorLog("installApk package signature mismatch:" + file);
            file.delete();
            DHUIHelper.ShowToast(this, "Update package verification failed");
            return;
        }
        //安装
        Intent intent = new Intent(Intent.ACTION_VIEW);
        FileProvider8.setIntentDataAndType(this, intent, "application/vnd.android.package-archive", file, true);
        startActivity(intent);

        // Closes the splash screen once the installer has been launched.
        finish();
    }

    private boolean hasSameSignature(File file) {
        PackageManager pm = getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        // Rejects an archive that cannot be parsed, has no signatures or declares a different
        // package name.
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0
                || !getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            // Arrays.equals needs the same number of signatures, equal and in the same order.
            return installedInfo.signatures != null && Arrays.equals(installedInfo.signatures, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * 进入游戏
     * @param isOnline
     */
    private void gotoPlayGame(boolean isOnline) {
        Intent intent;
        if(isOnline){
            // Online runtime opens OLRuntimeActivity; hybrid opens MainActivity.
            intent = new Intent(SplashActivity.this, OLRuntimeActivity.class);
        } else {
            intent = new Intent(SplashActivity.this, MainActivity.class);
        }
        intent.putExtra("preloadPath", preloadPath);
        // The whole response is passed on as JSON, so the target activity gets every field.
        intent.putExtra("upgradeInfo", JsonUtils.toJson(upgradeInfo));
        startActivity(intent);
        //切换Activity时不使用转场动画
        overridePendingTransition(0, 0);
        finish();
    }
}
