/*
 * Key strings for stored preferences, covering network, download order, search history, timer and
 * alarm settings, the repeat schedule, cache size and 3G consent. Code that stores or reads a
 * setting matches on these string values, not on the field names.
 */
package com.ximalaya.ting.android.htc.constacts;

/**
 * The class is final and holds only constants, so it acts purely as a namespace.
 */
public final class HTCPrefConstants {

	// Network setting
	public static final String IS_ENABLE_NETWORK_ONLY_WIFI = "is_enable_network_only_wifi";

	// Download setting
	public static final String DOWNLOAD_ALBUM_SOUNDLIST_ORDER = "download_album_soundlist_order";

	// search
	public static final String SEARCH_HISTORY_WORD = "search_history_word";

	/**
	 * The stored key is "time_switch_setting", which differs from the field name. Renaming the
	 * string would stop existing saved values from being found.
	 */
	public static final String TIMER_SWITCH_SETTING = "time_switch_setting";

	public static final String ALARM_SWITCH_SETTING = "alarm_switch_setting";

	public static final String DOWN_CACHE_SETTING = "down_cache_setting";

	public static final String STORE_POSITION_SETTING = "store_position_setting";

	/**
	 * 定时
	 * **/
	// 时
	public static final String ALARM_HOUR = "alarm_hour";
	// 分
	public static final String ALARM_MIN = "alarm_min";
	// 连续次数
	public static final String ALARM_COUNT = "alarm_count";
	// 闹钟铃声的 Uri
	public static final String ALARM_RING = "alarm_ring";
	// 闹钟铃声
	public static final String ALARM_RING_NAME = "alarm_ring_name";
	// 闹钟铃旗标
	public static final String ALARM_FLAG = "alarm_flag";
	// 是否已经设定铃声
	public static final String ALARM_RING_HAVE_SETTED = "alarm_ring_have_setted";

	/** 定时 end **/

	/**
	 * 每日更新周期
	 * */
	// 周期是否已经设定
	public static final String REPEAT_DAYS_HAVE_SETTED = "repeat_days_have_setted";
	// 定时周期
	public static final String REPEAT_DAYS = "repeat_days";
	// 定时周期默认值
	public static final String REPEAT_DAYS_DEFAULT = "repeat_days_default";

	/**
	 * This key is separate from ALARM_SWITCH_SETTING and ALARM_FLAG, so each of the three stores
	 * its own value.
	 */
	public static final String ALARM_ON_OFF = "alarm_on_off";

	public static final String CACHE_SIZE = "cache_size";
	/**
	 * Unlike its neighbours, this is a relative directory and not a key. HTCConstants.CACHE_DIR
	 * builds the same path from the external storage root.
	 */
	public static final String CACHE_DIR = "/ting/images";
	public static final String DOWN_SIZE = "down_size";
	public static final String ABOUT_MESSAGE = "about_message";

	/**是否同意3g流量 **/
	public static final String IS_AGREE_3G_AUTHORITY = "is_agree_3g_authority";
}
