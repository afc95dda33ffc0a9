package com.ximalaya.ting.android.framework.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Version information of the installed app.
 */
public class SerialInfo {

    /**
     * versionName from the manifest, or "" when it is missing.
     */
    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName == null ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }
}
