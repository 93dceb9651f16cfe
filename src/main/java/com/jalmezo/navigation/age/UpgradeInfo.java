/*
 * Holds the version response as a plain bean that is filled from JSON by field name.
 */
package com.jalmezo.navigation.age;

/**
 * Holds the version response, parsed from JSON by JsonUtils. It is also saved through SPUtil and
 * sent on to the game as JSON.
 */
public class UpgradeInfo {

    /**
     * When runtime is empty, SplashActivity shows errmsg in a toast; err is not read in the shown
     * code.
     */
    private int err;
    private String errmsg;

    /**
     * These three fields are not read here; they reach the game only through the JSON extra.
     */
    private String gamever;
    private String gamecode;
    private String gameurl;
    /**
     * Compared with IRuntime.RT_ONLINE and RT_HYBRID to pick the game activity; null or empty
     * rejects the whole response.
     */
    private String runtime;

    /**
     * An update is offered only when this is greater than the installed versionCode.
     */
    private int apkVerCode;
    /**
     * 1 makes the update dialog impossible to dismiss; 0 adds a CANCEL button.
     */
    private int apkForceUpdate;
    private String apkUpdateMode;
    /**
     * A package name in the app-detail mode and a URL in the browser and download modes.
     */
    private String apkUpdateUrl;
    private String apkUpdateContent;

    public int getErr() {
        return err;
    }

    public void setErr(int err) {
        this.err = err;
    }

    public String getErrmsg() {
        return errmsg;
    }

    public void setErrmsg(String errmsg) {
        this.errmsg = errmsg;
    }

    public String getGamever() {
        return gamever;
    }

    public void setGamever(String gamever) {
        this.gamever = gamever;
    }

    public String getGamecode() {
        return gamecode;
    }

    public void setGamecode(String gamecode) {
        this.gamecode = gamecode;
    }

    public String getGameurl() {
        return gameurl;
    }

    public void setGameurl(String gameurl) {
        this.gameurl = gameurl;
    }

    public String getRuntime() {
        return runtime;
    }

    public void setRuntime(String runtime) {
        this.runtime = runtime;
    }

    public int getApkVerCode() {
        return apkVerCode;
    }

    public void setApkVerCode(int apkVerCode) {
        this.apkVerCode = apkVerCode;
    }

    public int getApkForceUpdate() {
        return apkForceUpdate;
    }

    public void setApkForceUpdate(int apkForceUpdate) {
        this.apkForceUpdate = apkForceUpdate;
    }

    public String getApkUpdateMode() {
        return apkUpdateMode;
    }

    public void setApkUpdateMode(String apkUpdateMode) {
        this.apkUpdateMode = apkUpdateMode;
    }

    public String getApkUpdateUrl() {
        return apkUpdateUrl;
    }

    public void setApkUpdateUrl(String apkUpdateUrl) {
        this.apkUpdateUrl = apkUpdateUrl;
    }

    public String getApkUpdateContent() {
        return apkUpdateContent;
    }

    public void setApkUpdateContent(String apkUpdateContent) {
        this.apkUpdateContent = apkUpdateContent;
    }
}
