package com.ximalaya.ting.android.htc;

import android.os.Build;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.util.FreeFlowUtil;
import com.ximalaya.ting.android.framework.util.SerialInfo;

import org.litepal.LitePalApplication;

/**
 * The app's Application. At start it hands the database its context; initApp, run once when the
 * UI starts (BaseApplication.init), starts the carrier free-flow check and the downloader, which
 * resumes the downloads that were paused automatically when the app last closed.
 */
public class HTCApplication extends BaseApplication {
    /**
     * Cached by getUserAgent; null until its first call.
     */
    private String mUserAgent;

    @Override
    public void onCreate() {
        // Before super.onCreate: the parts started there may already read the database.
        LitePalApplication.initialize(this);
        super.onCreate();
    }

    @Override
    public void initApp() {
        FreeFlowUtil.getInstance().init(this);
        Downloader.getInstance(this, true);
    }

    /**
     * "htc/<version> (Android <release>; <model>)", sent with image and API requests.
     */
    @Override
    public String getUserAgent() {
        // Built on first use and kept: the version name and the Build values do not change while
        // the process runs, so every later request sends the same string.
        if (mUserAgent == null) {
            mUserAgent = "htc/" + SerialInfo.getVersionName(this)
                    + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
        }
        return mUserAgent;
    }
}
