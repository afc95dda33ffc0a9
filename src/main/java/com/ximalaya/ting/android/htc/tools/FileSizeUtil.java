/*
 * Reports storage and memory sizes and formats byte counts for display. The volume paths are read
 * from StorageUtils once, when the class loads. The lookups return the first entry containing
 * "sdcard" (ignoring case) or "storage/emulated" (case-sensitive), or null when none matches.
 * Storage sizes are StatFs block counts times block size. ERROR (0) is returned when the path is
 * missing or, for the card, when external storage is not mounted. RAM figures come from
 * /proc/meminfo and ActivityManager, and formatFileSize turns any of these byte counts into a
 * short B/K/M/G string.
 */
package com.ximalaya.ting.android.htc.tools;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.ximalaya.ting.android.framework.util.StorageUtils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileSizeUtil {

    private static ArrayList<String> voldBasePaths = StorageUtils.getVoldBasePaths();

    private static ArrayList<String> voldFilePaths = StorageUtils.getVoldFilePaths();

    /**
     * Zero is also the failure result of every size getter, so a caller cannot tell an error from
     * an empty volume.
     */
    private static final int ERROR = 0;

    private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
    /**
     * Both are shared by formatFileSize: the first rounds to whole units, and the second keeps at
     * most one decimal place.
     */
    private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");

    private static String getBaseSdCardPath() {
        for (String path : voldFilePaths) {
            if (path.toLowerCase().contains("sdcard")) {
                return path;
            }
        }
        return null;
    }

    public static String getSdCardPath() {
        for (String path : voldFilePaths) {
            if (path.toLowerCase().contains("sdcard")) {
                return path;
            }
        }
        return null;
    }

    private static String getBaseSysPath() {
        for (String path : voldFilePaths) {
            if (path.contains("storage/emulated")) {
                return path;
            }
        }
        return null;
    }

    public static String getSysPath() {
        for (String path : voldFilePaths) {
            if (path.contains("storage/emulated")) {
                return path;
            }
        }
        return null;
    }

    /**
     * 判断SDCard是否存在
     */
    public static boolean isExternalMemoryAvailable() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * 获取机身可用内存大小
     */
    public static long getAvailableInternalMemorySize() {
        long ret;
        if (getBaseSysPath() != null) {
            StatFs stat = new StatFs(getBaseSysPath());
            // Both values are held in long before multiplying, so large volumes do not overflow
            // int: 4096-byte blocks times 1,000,000 available blocks gives 4,096,000,000 bytes.
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            ret = availableBlocks * blockSize;
        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * 获取机身内存总大小
     */
    public static long getTotalInternalMemorySize() {
        long ret;
        if (getBaseSysPath() != null) {
            StatFs stat = new StatFs(getBaseSysPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            ret = totalBlocks * blockSize;
        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * 获取SDCard的可用内存数
     */
    public static long getAvailableExternalMemorySize() {
        long ret;
        // Needs both a mounted external state and a path containing "sdcard"; if either fails the
        // result is 0.
        if (isExternalMemoryAvailable() && getBaseSdCardPath() != null) {
            StatFs stat = new StatFs(getBaseSdCardPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            ret = availableBlocks * blockSize;
        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * 获取SDCard总内存大小
     */
    public static long getTotalExternalMemorySize() {
        long ret;
        if (isExternalMemoryAvailable() && getBaseSdCardPath() != null) {
            StatFs stat = new StatFs(getBaseSdCardPath());
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            ret = totalBlocks * blockSize;
        } else {
            ret = ERROR;
        }
        return ret;
    }

    /**
     * 获得手机总内存大小
     */
    public static long getTotalMemorySize(Context context) {
        String dir = "/proc/meminfo";
        long size;
        try {
            FileReader fr = new FileReader(dir);
            BufferedReader br = new BufferedReader(fr, 2048);
            String memoryLine = br.readLine();
            String subMemoryLine = memoryLine.substring(memoryLine.indexOf("MemTotal:"));
            br.close();
            // Only the first line is read, and it is expected to hold MemTotal. All non-digits are
            // stripped and the number is taken as kB, so "MemTotal: 2048000 kB" becomes 2048000 ×
            // 1024 = 2,097,152,000 bytes.
            size = Integer.parseInt(subMemoryLine.replaceAll("\\D+", "")) * 1024L;
            return size;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return ERROR;
    }

    /**
     * 获得手机当前可用内存大小
     */
    public static long getAvailableMemory(Context context) {
        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // availMem is in bytes, the same unit formatFileSize expects.
        return memoryInfo.availMem;
    }

    public static String formatFileSize(long fileSize, boolean isInteger) {
        DecimalFormat df;
        if (isInteger) {
            df = fileIntegerFormat;
        } else {
            df = fileDecimalFormat;
        }
        String fileSizeString;
        // Values of zero or below fall through to the K branch, so 0 prints as "0K". 1536 prints
        // as "1.5K" with the decimal format and as "2K" with the integer format.
        if (fileSize < 1024 && fileSize > 0) {
            fileSizeString = df.format((double)fileSize) + "B";
        } else if (fileSize < 1048576) {
            fileSizeString = df.format((double)fileSize / 1024) + "K";
        } else if (fileSize < 1073741824) {
            fileSizeString = df.format((double)fileSize / 1048576) + "M";
        } else {
            fileSizeString = df.format((double)fileSize / 1073741824) + "G";
        }
        return fileSizeString;
    }


}
