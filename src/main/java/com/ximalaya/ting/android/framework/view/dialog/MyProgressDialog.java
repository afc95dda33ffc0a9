/*
 * A ProgressDialog that swaps its window content for its own inflated layout on every show and
 * fills a title and a message view. Empty values fall back to built-in text. Title and message set
 * before show are only stored and applied when show runs; set after show, they also update the
 * live views. delayShow puts off show by 800 ms, and a dismiss in that gap sets a flag that makes
 * the pending show do nothing.
 */
package com.ximalaya.ting.android.framework.view.dialog;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.R;

public class MyProgressDialog extends ProgressDialog {
    private Runnable mRunnable;
    private Handler mHandler;
    private String title, message;
    private View layout;
    private boolean indeterminate = false;
    private boolean isDismiss = false;

    public MyProgressDialog(Context context) {
        super(context);
    }

    public MyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void setMessage(CharSequence message) {
        // Null becomes an empty string so show's TextUtils.isEmpty checks treat null and empty
        // alike. The view is touched only once show has inflated layout.
        this.message = message == null ? "" : String.valueOf(message);
        if (layout != null) {
            ((TextView) layout.findViewById(R.id.msg_tv)).setText(this.message);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Same storage rule as setMessage. Before the first show, only the field changes.
        this.title = title == null ? "" : String.valueOf(title);
        if (layout != null) {
            ((TextView) layout.findViewById(R.id.title_tv)).setText(this.title);
        }
    }

    @SuppressLint("NewApi")
    @Override
    public     void show() {
        try {
            super.show();
            // A new layout is inflated after super.show() on each call and replaces the window
            // content. This is why show re-applies the stored title and message.
            layout = LayoutInflater.from(getContext()).inflate(R.layout.progress_dialog, null);
            getWindow().setContentView(layout);
            getWindow().setGravity(Gravity.CENTER);
            // Both branches show the title and its border and use the fallback title when the
            // title is empty. They differ only in the message: when title and message are both
            // empty, a fixed loading text is shown instead of the empty message.
            if (TextUtils.isEmpty(title) && TextUtils.isEmpty(message)) {
                layout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.title_border).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.title_tv)).setText(TextUtils.isEmpty(title) ? "温馨提示" : title);
                ((TextView) layout.findViewById(R.id.msg_tv)).setText("加载中...");
            } else {
                layout.findViewById(R.id.title_tv).setVisibility(View.VISIBLE);
                layout.findViewById(R.id.title_border).setVisibility(View.VISIBLE);
                ((TextView) layout.findViewById(R.id.title_tv)).setText(TextUtils.isEmpty(title) ? "温馨提示" : title);
                ((TextView) layout.findViewById(R.id.msg_tv)).setText(message);
            }
            ((ProgressBar) layout.findViewById(R.id.progress_bar)).setIndeterminate(indeterminate);
            // Dims the content behind the dialog to half strength, only on API 14 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); // 开启背景变暗
                getWindow().setDimAmount(0.5f);// 设置变暗程度
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Cancels any earlier pending show, clears the dismiss flag and posts a new show 800 ms later.
     * new Handler() binds to the calling thread's Looper, so this must run on a Looper thread,
     * normally the UI thread.
     */
    public void delayShow() {
        synchronized (MyProgressDialog.class) {
            removeDelay();
            isDismiss = false;
            mRunnable = new Runnable() {
                @Override
                public void run() {
                    // If dismiss ran between the post and this callback, isDismiss is true and the
                    // show is skipped.
                    if (!isDismiss) {
                        MyProgressDialog.this.show();
                    }
                }
            };
            mHandler = new Handler();
            mHandler.postDelayed(mRunnable, 800);
        }
    }

    /**
     * Clears both fields only when both are set. After it runs, the earlier runnable can no longer
     * fire.
     */
    private void removeDelay() {
        if (mHandler != null && mRunnable != null) {
            mHandler.removeCallbacks(mRunnable);
            mHandler = null;
            mRunnable = null;
        }
    }

    @Override
    public void dismiss() {
        // Sets isDismiss even if the dialog was never shown. That is what cancels a delayed show
        // that has not run yet.
        synchronized (MyProgressDialog.class) {
            super.dismiss();
            isDismiss = true;
        }
    }

}
