/*
 * String event ids for usage statistics, grouped by screen: find, personal, setting, player,
 * album, search and the mini player. Callers pass one to ToolUtil.onEvent together with an
 * activity; MainFragment, for example, sends SEARCH_CLICK when its search button is tapped. Each
 * value here is distinct, and each event id is the lowercase form of its constant's name, so a new
 * id should follow that pattern and not reuse an existing string.
 */
package com.ximalaya.ting.android.htc.constacts;

public class EventStatisticsIds {
	/**
	 * These three ids share a prefix with the second find group further down. For example,
	 * FIND_CATEGORY is "find_category" and FIND_CATEGORY_CLICK is "find_category_click", so the
	 * two are separate events.
	 */
	public static final String FIND_CATEGORY = "find_category";
	public static final String FIND_SOUNDLIST = "find_soundlist";
	public static final String FIND_RANKING = "find_ranking";
	
	/**
	 * Personal ids stay distinct even where one is a prefix of another. For example,
	 * "personal_collection" and "personal_collection_collected" are two different events.
	 */
	public static final String PERSONAL_PAGE = "personal_page";
	public static final String PERSONAL_COLLECTION = "personal_collection";
	public static final String PERSONAL_HISTORY = "personal_history";
	public static final String PERSONAL_COLLECTION_COLLECTED = "personal_collection_collected";
	public static final String PERSONAL_COLLECTION_RECOMMEND = "personal_collection_recommend";
	public static final String PERSONAL_DEFAULT_DOWNLOAD = "personal_default_download";
	public static final String PERSONAL_DEFAULT_RECOMMEND = "personal_default_recommend";
	public static final String PERSONAL_HISTORY_LIST = "personal_history_list";
	
	/**
	 * Settings ids. Timing and clock also exist with the player prefix, so the same feature
	 * reached from the player screen reports a different id.
	 */
	public static final String SETTING_PAGE = "setting_page";
	public static final String SETTING_TIMING = "setting_timing";
	public static final String SETTING_CLOCK = "setting_clock";
	public static final String SETTING_STORAGE = "setting_storage";
	public static final String SETTING_CLEAR = "setting_clear";
	public static final String SETTING_ABOUT = "setting_about";
	
	/**
	 * Player screen ids, covering the transport buttons, sharing, download and the timing and
	 * clock features reached from the player.
	 */
	public static final String PLAYER_PLAY = "player_play";
	public static final String PLAYER_LAST = "player_last";
	public static final String PLAYER_NEXT = "player_next";
	public static final String PLAYER_ALBUM = "player_album";
	public static final String PLAYER_DOWNLOAD = "player_download";
	public static final String PLAYER_SHARE = "player_share";
	public static final String PLAYER_SOUNDLIST = "player_soundlist";
	public static final String PLAYER_CLOCK = "player_clock";
	public static final String PLAYER_TIMING = "player_timing";
	public static final String PLAYER_ALBUM_COLLECT = "player_album_collect";
	public static final String PLAYER_HISTORY = "player_history";
	//fragment,soundlist
	public static final String PLAYER_SOUNDLIST_SORT = "player_soundlist_sort";
	
	//albumfragment
	public static final String ALBUM_RELATED = "album_related";
	/**
	 * Album screen ids. The soundlist variants cover actions on single entries inside the album's
	 * list.
	 */
	public static final String ALBUM_COLLECTION = "album_collection";
	public static final String ALBUM_SHARE = "album_share";
	public static final String ALBUM_DOWNLOAD = "album_download";
	public static final String ALBUM_SOUNDLIST_SORT = "album_soundlist_sort";
	public static final String ALBUM_SOUNDLIST_PLAY = "album_soundlist_play";
	public static final String ALBUM_SOUNDLIST_DOWNLOAD = "album_soundlist_download";
	
	//搜索
	public static final String SEARCH_CLICK = "search_click";
	/**
	 * Search ids. SEARCH_CLICK itself is sent by MainFragment when the search button opens
	 * SearchFragment.
	 */
	public static final String SEARCH_HOT_CLICK = "search_hot_click";
	public static final String SEARCH_SOUND_CLICK = "search_sound_click";
	public static final String SEARCH_ALBUM_CLICK = "search_album_click";
	public static final String SEARCH_SOUND_PLAY = "search_sound_play";
	public static final String SEARCH_SOUND_DOWNLOAD = "search_sound_download";
	//第一个发现
	public static final String FIND_DEFAULT_CONTENT = "find_default_content";
	/**
	 * The "_more" ids form a second set next to the base content and recommend ids. They are used
	 * for the "more" entry of each section.
	 */
	public static final String FIND_DEFAULT_RECOMMEND = "find_default_recommend";
	public static final String FIND_DEFAULT_FOCUS = "find_default_focus";
	public static final String FIND_DEFAULT_CONTENT_MORE = "find_default_content_more";
	public static final String FIND_DEFAULT_RECOMMEND_MORE = "find_default_recommend_more";
	public static final String FIND_DEFAULT_MORE = "find_default_more";
	//小组件
	public static final String MINIPLAY_CLICK = "miniplay_click";
	/**
	 * Mini player ids, for tapping it, playing and skipping to the next item.
	 */
	public static final String MINIPLAY_PLAY = "miniplay_play";
	public static final String MINIPLAY_NEXT = "miniplay_next";
	//第二个发现
	public static final String FIND_CATEGORY_CLICK= "find_category_click";
	/**
	 * The second find group stays apart from the first because every id ends in a distinct suffix.
	 */
	public static final String FIND_SOUNDLIST_CLICK = "find_soundlist_click";
	public static final String FIND_RANKING_FOCUS = "find_ranking_focus";
	public static final String FIND_RANKING_LIST = "find_ranking_list";

	
	/**
	 * This is a parameter key, not an event id. Its value is capitalised, unlike every id above,
	 * so the two kinds of string must not be mixed.
	 */
	public static final String PARAM_KEY_CATEGORY = "Category";

}
