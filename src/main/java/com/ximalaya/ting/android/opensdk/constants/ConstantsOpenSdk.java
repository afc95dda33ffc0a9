/*
 * Holds shared SDK constants: build flags, action strings, keys for the timed stop setting and
 * numeric playback source codes. Final primitives and strings are compile-time constants that
 * javac copies into each class reading them, so a change needs those classes rebuilt;
 * OPEN_APP_ACTION and isGinee are not final, so any code can reassign them at runtime.
 */
package com.ximalaya.ting.android.opensdk.constants;

public class ConstantsOpenSdk {
    public static String OPEN_APP_ACTION = "iting://open";
    public static final boolean isDebug = true;
    public static final boolean isNormal = true;
    /**
     * Derived from isDebug, so with isDebug true this is false; both fold at compile time, so
     * javac drops any if block guarded by a false one.
     */
    public static final boolean isRelease = !isDebug;
    public static boolean isGinee = false;

    public static final String UI_INIT_ACTION = "com.ximalaya.ting.android.ACTION_INIT_UI";
    public static final String START_PLAYER_ACTION = "com.ximalaya.ting.android.ACTION_PLAY_START";
    public static final String PAUSE_PLAYER_ACTION = "com.ximalaya.ting.android.ACTION_PLAY_PAUSE";
    public static final String STATE_COMPLETE_ACTION = "com.ximalaya.ting.android.ACTION_COMPLETE";
    /**定时关闭*/
    public static final String PLAN_PLAY_STOP_TIME = "plan_play_stop_time";
    /**
     * A key is its string value, not the field name, so renaming the field keeps the key while
     * editing the value changes it for every user.
     */
    public static final String PLAN_PLAY_STOP_SELECTED_INDEX = "delay_minutes_index" ;
    public static final String PLAN_PLAY_STOP_SWITCH = "isOnForPlan";
    /**
     * 声音播放来源
     * 0 无来源
     * 1 推荐列表 6-话题feed 8-新品 9-搜索 11-发现焦点图 12-发现主播
     * 13-排行榜 14-播放列表 15-发现推荐 16-我下载的专辑 17-我下载的声音 18-播放历史 19-banner推荐页
     * 21-push推送  22-专辑详情页   24-标签下的专辑  26-你可能喜欢
     * 99 其他
     * */
    public static final int PLAY_FROM_FEED_RECOMMEND = 1;
    /**
     * Source codes are sparse: 0 means none and 99 means other, and 3 to 5 have no constant, so a
     * new source needs an unused number.
     */
    public static final int PLAY_FROM_BARRAGE =2;
    public static final int PLAY_FROM_FEED = 6;
    public static final int PLAY_FROM_NOVELTY = 8;
    public static final int PLAY_FROM_SEARCH = 9;
    public static final int PLAY_FROM_FIND_CLASSIFICATION = 10;
    public static final int PLAY_FROM_FIND_FOCUS_MAP = 11;
    public static final int PLAY_FROM_FIND_ANCHOR = 12;
    public static final int PLAY_FROM_RANK = 13;
    public static final int PLAY_FROM_LISTEN_LIST = 14;
    public static final int PLAY_FROM_FIND_RECOMMEND = 15;
    public static final int PLAY_FROM_DOWNLOAD_ALBUM = 16;
    public static final int PLAY_FROM_DOWNLOAD_SOUND = 17;
    public static final int PLAY_FROM_PLAY_HISTORY = 18;
    public static final int PLAY_FROM_ACTIVITY = 19;
    public static final int PLAY_FROM_PUSH = 21;
    public static final int PLAY_FROM_ALBUM_RECOMMEND = 22;
    public static final int PLAY_FROM_TAB_SOUND = 23;
    public static final int PLAY_FROM_TAB_ALBUM = 24;
    public static final int PLAY_FROM_FIND_GUESS_YOU_LIKE = 26;
    public static final int PLAY_FROM_OTHER = 99;
    public static final int PLAY_FROM_NONE = 0;


}
