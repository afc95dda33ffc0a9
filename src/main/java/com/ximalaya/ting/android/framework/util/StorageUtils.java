/*
 * Finds writable storage roots and the app's download directory on each one, caches them in static
 * lists, chooses and persists the current save path, and deletes leftover directories under
 * "/ting" on each root. init fills the lists once through readVoldFile. It then keeps the saved
 * path only if that path contains the package name; otherwise it picks the first download
 * directory and stores it. forceInit clears the lists to force a rescan and replaces a saved path
 * that is not among the fresh directories. Most methods synchronize on the class, and the getters
 * return the live lists rather than copies.
 */
package com.ximalaya.ting.android.framework.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

public class StorageUtils {
    /**
     * Download directory per volume, in discovery order; index 0 is the default save path and the
     * base for the image and ringtone paths.
     */
    private static ArrayList<String> mVoldFilePath = new ArrayList<String>();
    /**
     * Unique storage root paths, each being the part of a download path before "/Android/".
     */
    private static ArrayList<String> mVoldBasePath = new ArrayList<String>();
    private static String mCurPath;
    /**
     * Preference key under which the chosen save path is persisted.
     */
    private static String SAVE_PATH_KEY = "download_location";
    private static Context mContext;

    public static synchronized void init(Context context) {
        mContext = context.getApplicationContext();
        readVoldFile(context);
        String savedPath =  SharedPreferencesUtil.getInstance(mContext).getString(SAVE_PATH_KEY);
        if (!TextUtils.isEmpty(savedPath)) {
            // A saved path without the package name is discarded and the stored value blanked, so
            // a new default is chosen below.
            if (!savedPath.contains(context.getPackageName())) {
                savedPath = null;
                SharedPreferencesUtil.getInstance(mContext).saveString(SAVE_PATH_KEY, "");
            }
        }
        if (TextUtils.isEmpty(savedPath)) {
            // When no directory was found, mCurPath keeps its previous value, which may be null.
            if (mVoldFilePath.size() > 0) {
                mCurPath = mVoldFilePath.get(0);
                setCurSavePath(mCurPath);
            }
        } else {
            mCurPath = savedPath;
        }
    }

    public static synchronized void forceInit(Context context) {
        // Clearing is required because readVoldFile returns at once while mVoldFilePath is
        // non-empty.
        mVoldBasePath.clear();
        mVoldFilePath.clear();
        init(context);
        String savedPath =  SharedPreferencesUtil.getInstance(context).getString(SAVE_PATH_KEY);

        // init may already have kept a saved path that contains the package name; this replaces it
        // when it is not one of the freshly scanned directories.
        if (!TextUtils.isEmpty(savedPath) && mVoldFilePath.size() > 0) {
            if (!mVoldFilePath.contains(savedPath)) {
                mCurPath = mVoldFilePath.get(0);
                setCurSavePath(mCurPath);
                SharedPreferencesUtil.getInstance(context).saveString(SAVE_PATH_KEY, mCurPath);
            }
        }
    }

    public static synchronized ArrayList<String> getVoldBasePaths() {
        return mVoldBasePath;
    }

    public static synchronized ArrayList<String> getVoldFilePaths() {
        return mVoldFilePath;
    }

    /**
     * checkDir makes sure index 0 exists; every "download" substring is replaced, so
     * ".../files/download" becomes ".../files/images".
     */
    public static synchronized String getCurImagePath() {
        checkDir(mContext);
        return mVoldFilePath.get(0).replace("download", "images");
    }

    public static synchronized String getCurRingtonesPath() {
        checkDir(mContext);
        return mVoldFilePath.get(0).replace("download", "ringtones");
    }
    
    public static synchronized String getCurSavePath() {
        return mCurPath;
    }

    /**
     * A null path is ignored, leaving both the current path and the stored value unchanged.
     */
    public static synchronized void setCurSavePath(String curPath) {
        if (curPath != null) {
            mCurPath = curPath;
            SharedPreferencesUtil.getInstance(mContext).saveString(SAVE_PATH_KEY, mCurPath);
        }
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    @SuppressLint("NewApi")
    private static synchronized void readVoldFile(Context context) {
        // Returns early once the list is filled, which makes repeated init calls cheap until
        // forceInit clears the lists.
        if (mVoldFilePath.size() > 0 || context == null) {
            return;
        }
        if (isExternalStorageWritable()) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
                // On KitKat and later this gives the app's download directory on each volume, with
                // null entries for unavailable ones; the root is the prefix before "/Android/", so
                // "/storage/emulated/0/Android/data/pkg/files/download" yields
                // "/storage/emulated/0".
                File[] files = context.getExternalFilesDirs("download");
                if(files != null){
                    for(File file : files){
                        if(file != null && !TextUtils.isEmpty(file.getPath())){
                            String[] strings = file.getPath().split("/Android/");
                            if(!TextUtils.isEmpty(strings[0]) && !mVoldBasePath.contains(strings[0])){
                                mVoldFilePath.add(file.getPath());
                                mVoldBasePath.add(strings[0]);
                            }
                        }
                    }
                }
            }else{
                // Before KitKat only primary external storage is used, and the app's download path
                // is built by hand.
                String path = Environment.getExternalStorageDirectory().getPath();
                if (!mVoldBasePath.contains(path)) {
                    mVoldBasePath.add(path);
                }
                String tPath = path
                        + "/Android/data/" + context.getPackageName() + "/files/download";
                if (!mVoldFilePath.contains(tPath)) {
                    mVoldFilePath.add(tPath);
                }
            }
            String[] paths = null;
            StorageManager storageManager = (StorageManager) context
                    .getSystemService(Context.STORAGE_SERVICE);
            Method getVolumePaths;
            try {
                // getVolumePaths is looked up by reflection; any failure leaves paths null, and
                // only the entries found above are kept.
                getVolumePaths = storageManager.getClass().getMethod("getVolumePaths");
                paths = (String[]) getVolumePaths.invoke(storageManager);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            if (paths != null) {
                String tPath = null;
                for (String string : paths) {
                    if (string != null) {
                        tPath = string;
                        // Any volume path containing "usb" is skipped.
                        if(tPath.contains("usb")){
                            continue;
                        }
                        // A root that is already known is skipped, so each root contributes at
                        // most one download directory.
                        if (!mVoldBasePath.contains(tPath)) {
                            mVoldBasePath.add(tPath);
                            tPath += "/Android/data/" + context.getPackageName() + "/files/download";
                            mVoldFilePath.add(tPath);
                        }
                    }
                }
            }
        }
        
        // Falls back to the internal files directory when nothing external was found, which
        // includes the case where external storage is not mounted.
        if (mVoldFilePath.size() == 0) {
            String tPath = context.getFilesDir()
                    .getPath() + "/download";
            mVoldFilePath.add(tPath);
        }
        File file ;
        // Directories are created before the writability filter, so newly found volumes can pass
        // it.
        for (String str : mVoldFilePath) {
            file = new File(str);
            if (!file.exists()) {
                file.mkdirs();
            }
        }

        // Drops entries that still do not exist, are not directories or are not writable; the
        // roots are filtered separately, so the two lists can differ in length and their indexes
        // need not match.
        File dir = null;
        Iterator<String> iterator = mVoldFilePath.iterator();
        while (iterator.hasNext()) {
            dir = new File(iterator.next());
            if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
                iterator.remove();
            }
        }
        iterator = mVoldBasePath.iterator();
        while (iterator.hasNext()) {
            dir = new File(iterator.next());
            if (!dir.exists() || !dir.isDirectory() || !dir.canWrite()) {
                iterator.remove();
            }
        }

    }

    /**
     * True only when external storage is mounted and its root directory is writable.
     */
    public static boolean checkSdcard() {
        final String status = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(status)) {
            File file = Environment.getExternalStorageDirectory();
            if (file.canWrite()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Not synchronized; when the list is empty, it adds the internal ".../download/" path, with a
     * trailing slash, after creating it.
     */
    public static void checkDir(Context context) {
        if (mVoldFilePath.size() == 0) {
            String tPath = context.getFilesDir().getPath() + "/download/";
            File file = new File(tPath);
            if (!file.exists()) {
                file.mkdirs();
            }
            mVoldFilePath.add(tPath);
        }
    }

    /**
     * Sums the sizes of "/ting/download" under each root; a root without that directory adds zero.
     */
    public static synchronized long getOldSavePathSize() {
        long size = 0;
        String tPath = null;
        for (String path : mVoldBasePath) {
            tPath = path + "/ting/download";
            File file = new File(tPath);
            if (file.exists()) {
                size += FileUtil.sizeOfDirectory(file);
            }
        }
        return size;
    }

    /**
     * Deletes the whole "/ting" tree on each root, which also covers the "player_caching"
     * directory cleared by cleanOldCacheFile.
     */
    public static synchronized void cleanOldDownloadFile() {
        String tPath = null;
        for (String path : mVoldBasePath) {
            tPath = path + "/ting";
            File file = new File(tPath);
            if (file.exists()) {
                deleteFile(file);
            }
        }
    }

    public static synchronized void cleanOldCacheFile() {
        String tPath = null;
        for (String path : mVoldBasePath) {
            tPath = path + "/ting/player_caching";
            File file = new File(tPath);
            if (file.exists()) {
                deleteFile(file);
            }
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory; the results of the delete calls are ignored.
     */
    private static void deleteFile(File file) {
        if (file.exists()) { // 判断文件是否存在
            if (file.isFile()) { // 判断是否是文件
                file.delete(); // 删除文件
            } else if (file.isDirectory()) { // 否则如果它是一个目录
                File[] files = file.listFiles(); // 声明目录下所有的文件 files[];
                if (files != null) {
                    for (int i = 0; i < files.length; i++) { // 遍历目录下所有的文件
                        deleteFile(files[i]); // 把每个文件用这个方法进行迭代
                    }
                }
                file.delete(); // 删除文件夹
            }
        }
    }
}
