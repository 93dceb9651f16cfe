/*
 * Collects app and device facts and joins them into a URI-encoded user-agent string. Each package
 * lookup catches any exception and falls back instead of throwing: "" for the package and version
 * names, 1 for the version code.
 */
package com.jalmezo.navigation.age;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DeviceUtil {
    /**
     * 获取UA
     *
     * @return
     */
    public static String getUserAgent(Context context) {
        // For example, "pkg/12/1.2 (Brand; Model; Android 10; Screen/1080*1920)" is produced and
        // then percent-encoded by Uri.encode, so the spaces, slashes and semicolons are escaped.
        return Uri.encode(String.format("%s/%d/%s (%s; %s; Android %s; Screen/%s)", getPackageName(context), getVersionCode(context), getVersionName(context), Build.BRAND, Build.MODEL, Build.VERSION.RELEASE, getResolution(context)));
    }

    public static String getPackageName(Context context) {
        String packageName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (Exception e) {
            e.printStackTrace();
            packageName = "";
        }
        return packageName;
    }

    public static String getVersionName(Context context) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (Exception e) {
            e.printStackTrace();
            versionName = "";
        }
        return versionName;
    }

    public static long getVersionCode(Context context) {
        long versionCode;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            // API 28 and above give the full long version code. Older releases only have the int
            // field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = 1;
        }
        return versionCode;
    }

    public static String getResolution(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // Width and height in pixels joined by "*", for example "1080*1920".
        return outMetrics.widthPixels + "*" + outMetrics.heightPixels;
    }
}
