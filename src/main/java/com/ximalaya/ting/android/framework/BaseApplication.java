/*
 * Base Application that keeps the current top activity and the app instance in static fields and
 * sets up storage, the player cache directory and the crash handler in onCreate. Subclasses supply
 * initApp, which init runs once until exitApp clears the flag. exitApp trims on-disk caches on a
 * background thread and then calls the exitAppInThread hook. The memory callbacks clear the image
 * memory cache under pressure.
 */
package com.ximalaya.ting.android.framework;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.player.PlayerUtil;
import com.ximalaya.ting.android.player.XMediaPlayerConstants;

import java.util.List;

public abstract class BaseApplication extends Application {

    protected boolean hasInit = false;

    public boolean hasInit() {
        return hasInit;
    }

    public static BaseApplication mAppInstance;
    private static Activity mTopActivity;


    /**
     * Uses the application context of a live top activity, otherwise the stored instance, which
     * stays null until onCreate has run.
     */
    public static final Context getMyApplicationContext() {

        return isTopActivityAvaliable() ? mTopActivity.getApplicationContext() : mAppInstance;
    }

    public static Activity getTopActivity() {
        return (mTopActivity == null || mTopActivity.isFinishing()) ? null : mTopActivity;
    }

    public static void setTopActivity(Activity activity) {
        BaseApplication.mTopActivity = activity;
    }

    public static final boolean isTopActivityAvaliable() {
        return (mTopActivity != null) && (!mTopActivity.isFinishing());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Standard JDK property asking array and collection sorting to use the legacy merge sort
        // rather than TimSort.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");

        mAppInstance = this;
        StorageUtils.init(this);
        XMediaPlayerConstants.resetCacheDir(this);
        CrashHandler.getInstance().init(this);
    }

    /**
     * True only when a running process has this pid and is named exactly the package name; a null
     * process list or any other exception gives false.
     */
    public boolean isMainProcesses() {
        try {
            ActivityManager am = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE));
            List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
            String mainProcessName = getPackageName();
            int myPid = android.os.Process.myPid();
            for (ActivityManager.RunningAppProcessInfo info : processInfos) {
                if (info.pid == myPid && mainProcessName.equals(info.processName)) {
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void init(){
        if(!hasInit){
            hasInit = true;
            initApp();
        }
    }

    public abstract void initApp();

    public abstract String getUserAgent();

    public void exitApp() {
        hasInit = false;
        mTopActivity = null;
        // Read on the calling thread before the worker starts, so cleanup sees the URL that was
        // playing at exit.
        final String curPlayUrl = XmPlayerManager.getInstance(getApplicationContext()).getCurPlayUrl();

        new Thread(new Runnable() {

            @Override
            public void run() {

                // 200 MB, that is 209,715,200 bytes, the cache budget checked twice below.
                final int maxSize = 200 * 1024 * 1024;
                PlayerUtil.cleanUpCacheHLS();


                StorageUtils.cleanOldCacheFile();
                // Size is measured again after the sound cleanup, so the SD card image cache is
                // cleared only if the total is still over budget; for example, 250 MB before and
                // 180 MB after leaves images alone.
                long size = FileUtil.getCachesSize();
                if (size > maxSize) {
                    PlayerUtil.cleanUpCacheSound(curPlayUrl);
                }
                size = FileUtil.getCachesSize();
                if (size > maxSize) {
                    ImageManager.clearSDCardCache();
                }

                exitAppInThread();
            }
        }).start();

    }

    public void exitAppInThread() {
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mTopActivity = null;
        // onTrimMemory does not exist below API 14, so this is where older devices clear the image
        // memory cache.
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ImageManager.from(getApplicationContext()).clearMemoryCache();
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (level == TRIM_MEMORY_COMPLETE
                || level == TRIM_MEMORY_RUNNING_CRITICAL) {
            ImageManager.from(getApplicationContext()).clearMemoryCache();
        }
    }



}
