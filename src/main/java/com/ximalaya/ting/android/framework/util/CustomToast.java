/*
 * Shows a short toast of msg on the main thread, posting it there when called from another thread;
 * nothing shows without an application context or with a null msg.
 */
package com.ximalaya.ting.android.framework.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.ximalaya.ting.android.framework.BaseApplication;

/**
 * Short toasts from any thread, shown with the application context.
 */
public class CustomToast {

    public static void showToast(final String msg) {
        final Context context = BaseApplication.getMyApplicationContext();
        if (context == null || msg == null) {
            return;
        }
        // The toast is shown directly only when the caller is already on the main looper's thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
