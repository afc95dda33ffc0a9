/*
 * Gathers the string keys under which the app keeps its settings through SharedPreferencesUtil,
 * covering login and screen state, the alarm, the sleep timer, storage and network rules. Other
 * code gives some of them meaning. The sleep-timer key holds a dialog row from 0 to 6, where 0 is
 * off. The storage key holds a row index into the list of volume paths. The Wi-Fi-only key counts
 * as on when nothing is saved.
 */
package com.ximalaya.ting.android.htc.tools;

public final class ALiPrefConstants {
	public static final String IS_LOGIN = "login";
	public static final String PLAYBAR_TO_VISIBLE="playbar_to_visible";
	public static final String MINE_PIC = "mine_pic";
	/** 下载专辑声音列表顺序 */
	public  static final String	DOWNLOAD_ALBUM_SOUNDLIST_ORDER="download_album_soundlist_order";
	public static final String MINE_NAME = "mine_name";
	public static final String BOOT_TAB="boot_tab";
	/** 定时关闭设置 */
	public  final static String  TIMER_SWITCH_SETTING="time_switch_setting";
	/** 定时播放设置 */
	public  final static String  TIMER_RADIO_SETTING="time_radio_setting";
	/** 存储位置设置 */
	public  final static String  STORE_POSITION_SETTING="store_position_setting";
	/*
	 * 用于UUID的设置
	 */
	public static final String UUID_CAN_BE_SENT = "uuid_can_be_sent";
	/**
	 * A path fragment rather than a preference key.
	 */
	public static final String CACHE_DIR = "/ting/images";
	public final static String ALARM_FLAG = "alarm_flag";
	/**
	 * Hour and minute are read with -1 as the default, and AlarmUtil schedules nothing while
	 * either is negative.
	 */
	public final static String ALARM_HOUR = "alarm_hour";
	public final static String ALARM_MIN = "alarm_min";
	/**
	 * Slash-separated weekday tokens 0 to 6, Monday first, which AlarmUtil turns into Calendar day
	 * numbers.
	 */
	public final static String REPEAT_DAYS = "repeat_days";
	public final static String REPEAT_DAYS_DEFAULT = "repeat_days_default";
	public final static String ALARM_RING = "alarm_ring";
	public final static String ALARM_RING_NAME = "alarm_ring_name";
	public final static String ALARM_RING_HAVE_SETTED = "alarm_ring_have_setted";
	public final static String REPEAT_DAYS_HAVE_SETTED = "repeat_days_have_setted";
	public final static String ALARM_SWITCH_SETTING = "alarm_switch_setting";
	/** 显示通知栏封面 */
	public  final static String  SHOWCOVER="show_cover";
	/** 显示通知栏节目*/
	public  final static String  SHOWRADIO="showradio";
	/** 计数显示 */
	public static final String ALARM_COUNT = "alarm_count";
	/** 是否在移动网络下下载或播放 */
	public static final String IS_AGREE_NETEWORK_AUTHORITY = "is_agree_netework_authority";
	/** 缓存大小 */
	public static final String CACHE_SIZE = "cache_size";
	/** 下载大小 */
	public static final String DOWN_SIZE = "down_size";
	/** 下载缓存设置 */
	public static final String DOWN_CACHE_SETTING="down_cache_setting";
	/** 闹钟开关 */
	public static final String ALARM_ON_OFF = "alarm_on_off";
	/** 是否只在Wi-Fi网络下播放或下载 */
	public static final String IS_ENABLE_NETWORK_ONLY_WIFI = "is_enable_network_only_wifi";
	/**常见问题文件*/
	public static final String ABOUT_MESSAGE = "about_message";
	/** 搜索历史记录关键字 */
	public static final String SEARCH_HISTORY_WORD = "search_history_word";
}
