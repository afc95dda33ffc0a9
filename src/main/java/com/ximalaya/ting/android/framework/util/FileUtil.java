/*
 * Measures and deletes files: recursive size and delete helpers walk a folder tree, and
 * getCacheDirs gathers the image cache folder and the app's internal and external cache folders,
 * which getCachesSize and cleanCacheFile both work over. Cleaning runs on a new thread and reports
 * back on the main thread; reading an asset returns its whole text or null.
 */
package com.ximalaya.ting.android.framework.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.player.PlayerUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * File sizes, cache cleaning and asset reading.
 */
public class FileUtil {

    public static boolean checkSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Total size of the files below file (or of file itself).
     */
    public static long sizeOfDirectory(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null for a folder that can't be read, which then counts as 0 bytes.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOfDirectory(child);
            }
        }
        return size;
    }

    /**
     * Size of the downloaded tracks in the current save path.
     */
    public static long sizeOfDownloadDirectory(Context context) {
        String path = StorageUtils.getCurSavePath();
        // No known save path counts as 0 bytes.
        return TextUtils.isEmpty(path) ? 0 : sizeOfDirectory(new File(path));
    }

    /**
     * Size of the caches: the image cache and the app's cache folders, where the player keeps its
     * sound cache.
     */
    public static long getCachesSize() {
        long size = 0;
        for (File dir : getCacheDirs()) {
            size += sizeOfDirectory(dir);
        }
        return size;
    }

    /**
     * Deletes the caches on a worker thread (the sound being played is spared), then calls
     * handleOk.onReady() on the main thread.
     */
    public static void cleanCacheFile(final Context context, final IHandleOk handleOk) {
        // The playing URL is read on the calling thread before the worker starts, and is passed to
        // cleanUpCacheSound so that sound is spared.
        final String curPlayUrl = context == null ? null
                : XmPlayerManager.getInstance(context.getApplicationContext()).getCurPlayUrl();
        new Thread(new Runnable() {
            @Override
            public void run() {
                PlayerUtil.cleanUpCacheHLS();
                PlayerUtil.cleanUpCacheSound(curPlayUrl);
                ImageManager.clearSDCardCache();
                // Only the contents are deleted, so the cache folders themselves remain.
                for (File dir : getCacheDirs()) {
                    File[] children = dir.listFiles();
                    if (children != null) {
                        for (File child : children) {
                            deleteDir(child.getAbsolutePath());
                        }
                    }
                }
                if (handleOk != null) {
                    // Posted to the main looper, so onReady runs on the main thread rather than on
                    // the worker.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            handleOk.onReady();
                        }
                    });
                }
            }
        }).start();
    }

    private static List<File> getCacheDirs() {
        List<File> dirs = new ArrayList<File>();
        // A failure to resolve the image path is swallowed, so the app's own cache folders are
        // still listed.
        try {
            String imagePath = StorageUtils.getCurImagePath();
            if (!TextUtils.isEmpty(imagePath)) {
                dirs.add(new File(imagePath));
            }
        } catch (Exception e) {
            // no storage volume known yet
        }
        Context context = BaseApplication.getMyApplicationContext();
        if (context != null) {
            if (context.getCacheDir() != null) {
                dirs.add(context.getCacheDir());
            }
            if (context.getExternalCacheDir() != null) {
                dirs.add(context.getExternalCacheDir());
            }
        }
        return dirs;
    }

    /**
     * Deletes a file, or a folder with everything in it.
     */
    public static boolean deleteDir(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        // Children go first, since File.delete fails on a folder that isn't empty; the result
        // reports only whether path itself was deleted.
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteDir(child.getAbsolutePath());
                }
            }
        }
        return file.delete();
    }

    /**
     * The asset file as UTF-8 text, or null when it can't be read.
     */
    public static String readAssetFileData(Context context, String fileName) {
        InputStream in = null;
        try {
            in = context.getAssets().open(fileName);
            // The bytes are gathered whole and decoded once at the end, so a multi-byte UTF-8
            // character split across two 4096-byte reads stays intact.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception e) {
                }
            }
        }
    }
}
