package com.ximalaya.ting.android.player;

import android.content.Context;

import java.io.File;

/**
 * Where the player keeps its caches: whole sounds and HLS segments, under the app's cache dir.
 */
public class XMediaPlayerConstants {
    private static String sSoundCacheDir;
    private static String sHlsCacheDir;

    /**
     * Points the caches at the external cache dir when there is one, else the internal one, and
     * makes the directories.
     */
    public static void resetCacheDir(Context context) {
        // getExternalCacheDir is null when external storage is not available.
        File base = context.getExternalCacheDir();
        if (base == null)
            base = context.getCacheDir();
        File sound = new File(base, "player_caching/audio");
        File hls = new File(base, "player_caching/hls");
        // The paths are set whether or not mkdirs succeeded; mkdirs also gives false for dirs that
        // already exist.
        sound.mkdirs();
        hls.mkdirs();
        sSoundCacheDir = sound.getAbsolutePath();
        sHlsCacheDir = hls.getAbsolutePath();
    }

    /** Null until resetCacheDir ran. */
    public static String getSoundCacheDir() {
        return sSoundCacheDir;
    }

    /** Null until resetCacheDir ran. */
    public static String getHlsCacheDir() {
        return sHlsCacheDir;
    }
}
