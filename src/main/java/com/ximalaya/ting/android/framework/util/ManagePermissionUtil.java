package com.ximalaya.ting.android.framework.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

/**
 * Runtime permission helper: returns true when the permission can be used now, false when the
 * caller must stop and retry later.
 */
public class ManagePermissionUtil {
    /**
     * 加强权限申请
     *
     * @param activity        宿主 Activity
     * @param permission      要申请的权限，比如Manifest.permission.READ_PHONE_STATE
     * @param requestCode     请求码，标记请求的唯一性
     * @param goToSetMessage  去设置权限时的提示语
     * @param laterMessage    稍后再次操作时的提示语
     */
    @SuppressLint("NewApi")
    public static boolean checkPermission(Activity activity, String permission, int requestCode
            , String goToSetMessage, String laterMessage) {
        // Below API 23 permissions are granted at install time, so older devices always return
        // true without any check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity != null) {//加强传值判断
                if (!TextUtils.isEmpty(permission)) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        //判断是否需要给用户权限说明
                        boolean shouldShowRequestPermissionRationale = activity.shouldShowRequestPermissionRationale(permission);
                        // A false rationale flag covers both a first-time request and a
                        // permanently denied one; only a permission asked for before gets the
                        // settings dialog instead of a request.
                        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance(activity);
                        if (!shouldShowRequestPermissionRationale && sp.getBoolean("permission_asked_" + permission)) {
                            new DialogBuilder(activity)
                                    .setMessage(TextUtils.isEmpty(goToSetMessage) ? "请到 \"设置\"-\"应用\"中找到我们的应用进行手动授权，才能进行操作" : goToSetMessage)
                                    .setCancelable(false).showWarning();
                        } else {
                            // The request is asynchronous, so the method still returns false and
                            // the toast asks the user to repeat the action after allowing it.
                            sp.saveBoolean("permission_asked_" + permission, true);
                            activity.requestPermissions(new String[]{permission}, requestCode);
                            Toast.makeText(activity, TextUtils.isEmpty(laterMessage) ? "请点击允许后再次重新操作" : laterMessage, Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                } else {
                    // An empty permission name or a null activity counts as not granted.
                    return false;
                }
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * 加强权限申请
     *
     * @param activity      宿主 Activity
     * @param permission    要申请的权限，比如Manifest.permission.READ_PHONE_STATE
     * @param requestCode   请求码，标记请求的唯一性
     * @param goToSetMessage 去设置权限时的提示语
     */
    public static boolean checkPermission(Activity activity, String permission, int requestCode, String goToSetMessage) {
        // Passing null for laterMessage makes the toast fall back to its built-in text.
        return checkPermission(activity, permission, requestCode, goToSetMessage, null);
    }
}
