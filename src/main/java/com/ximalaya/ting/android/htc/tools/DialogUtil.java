/*
 * Shows a three-choice prompt before using a non-Wi-Fi connection, and passes the user's choice to
 * the caller's callbacks. confirmEnableNetworkWithoutWifi builds the dialog on the current top
 * activity. The "always allow" button goes through changeNetWorkSet, which saves false under
 * IS_ENABLE_NETWORK_ONLY_WIFI in a background task and then runs the accept callback. "Allow once"
 * runs the accept callback directly, and cancel runs the deny callback. Either callback may be
 * null.
 */
package com.ximalaya.ting.android.htc.tools;

import android.app.Activity;

import com.ximalaya.ting.android.framework.util.CustomToast;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.HTCApplication;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

public class DialogUtil {
    public static void confirmEnableNetworkWithoutWifi(
            final DialogBuilder.DialogCallback acceptCallback,
            final DialogBuilder.DialogCallback denyCallback) {
        // With no top activity, or one that is finishing, neither callback is ever called, so the
        // caller's pending action is dropped.
        Activity activity = HTCApplication.getTopActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new DialogBuilder(activity)
                .setTitle("流量提醒")
                .setMessage(R.string.no_wifi_warning)
                .setCancelBtn(acceptCallback)
                .setOkBtn("总是允许", new DialogBuilder.DialogCallback() {

                    @Override
                    public void onExecute() {
                        // The setting is saved first; acceptCallback runs only after the save task
                        // completes.
                        changeNetWorkSet(acceptCallback);
                    }
                })
                .setNeutralBtn("允许本次", new DialogBuilder.DialogCallback() {

                    @Override
                    public void onExecute() {
                        if (acceptCallback != null) {
                            acceptCallback.onExecute();
                        }
                    }
                })
                .setCancelBtn(new DialogBuilder.DialogCallback() {

                    @Override
                    public void onExecute() {
                        if (denyCallback != null) {
                            denyCallback.onExecute();
                        }
                    }
                }).showMultiButton();
    }


    public static void changeNetWorkSet(final DialogBuilder.DialogCallback callback) {
        new MyAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                // Without an application context nothing is saved and the task reports false.
                if (HTCApplication.getMyApplicationContext() != null) {
                    SharedPreferencesUtil
                            .getInstance(HTCApplication.getMyApplicationContext())
                            .saveBoolean(ALiPrefConstants.IS_ENABLE_NETWORK_ONLY_WIFI,
                                    false);
                    return true;
                }
                return false;
            }


            @Override
            protected void onPostExecute(Boolean result) {
                // The toast and callback run whether or not the save succeeded, so the caller goes
                // ahead even when the result is false.
                super.onPostExecute(result);
                CustomToast.showToast("已允许2G/3G/4G播放和下载，可在设置中关闭");
                if (callback != null) {
                    callback.onExecute();
                }
            }
        }.myexec();
    }

}
