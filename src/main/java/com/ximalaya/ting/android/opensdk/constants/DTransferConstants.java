/*
 * Collects the fixed strings and numbers for talking to the remote open API: full endpoint
 * addresses, bare key names, a few fixed values that pair with those keys, and two nested groups
 * of small integer codes. Nothing here is computed or read from configuration. Each field is a
 * compile-time constant that javac inlines into its callers, so editing a value only takes effect
 * in classes that are recompiled. Several keys share one value, so they cannot be told apart by
 * their string.
 */
package com.ximalaya.ting.android.opensdk.constants;

public class DTransferConstants {
    /**
     * Compile-time true, so a branch on it has only one side in the class file; none of the
     * addresses below change with it.
     */
    public static final boolean IS_ONLINE_EVN = true;
    /**
     * Fixed value paired with the key CLIENT_OS_TYPE further down; kept as an int, so a caller
     * turns it into text before putting it beside a string key.
     */
    public static final int CLIENT_OS_TYPE_VALUE = 2;
    /**
     * Fixed value paired with the key SDK_VERSION further down.
     */
    public static final String SDK_VERSION_VALUE = "v1.0.1.9";
    /**
     * Root path only; GENERATE_OTP_URL below spells out a full address under the same path segment
     * rather than building on this field.
     */
    public static final String OTP_URL = "http://api.ximalaya.com/openapi-platformcoorp-authenticate-app";
    /**
     * The four collector addresses differ only in their last path segment, and the offline one has
     * a separate test host beside it; nothing in this class picks between them, so the caller
     * chooses.
     */
    public static final String XDCS_STATISTICS = "http://xdcs-collector.ximalaya.com/api/v1/statistics";
    public static final String XDCS_ONLINE = "http://xdcs-collector.ximalaya.com/api/v1/realtime";
    public static final String XDCS_OFFLINE = "http://xdcs-collector.ximalaya.com/api/v1/offline";
    public static final String XDCS_OFFLINE_TEST = "http://xdcs-collector.test.ximalaya.com/api/v1/offline";
    public static final String HOT_AGGREGATION_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/category_recommend_albums";
    /**
     * Most endpoint fields below repeat this prefix as literal text instead of concatenating it,
     * so changing BASE_URL alone leaves those addresses unchanged; each must be edited too.
     */
    public static final String BASE_URL = "http://api.ximalaya.com/openapi-gateway-app";
    /**
     * Prefix repeated literally by the four record addresses further down, with the same caveat as
     * BASE_URL.
     */
    public static final String BASE_COLLECTOR_URL = "http://api.ximalaya.com/openapi-collector-app";
    public static final String GET_ADVERT = "http://adse.ximalaya.com/soundPatch/";
    /**
     * Despite the name, the value is a short key word rather than an address, like the group of
     * short keys that follows it.
     */
    public static final String TRACK_BASE_URL = "track_base_url";
    public static final String PLAY_RECORD = "http://play.ximalaya.com/";
    public static final String BATCHALBUM = "batchalbum";
    public static final String SEARCHALBUM = "searchalbum";
    public static final String BATCHTRACK = "batchtrack";
    public static final String TRACKHOT = "trackhot";
    public static final String SEARCHTRACK = "searchtrack";
    public static final String CUSTOMIZED_TRACKLIST_ID = "customized_tracklist_id";
    public static final String TRACK_RECORDS = "track_records";
    public static final String LIVE_RECORDS = "live_records";
    public static final String RADIO_COUNT = "radio_count";
    public static final String LAST_PLAY_TRACKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/tracks/get_last_play_tracks";
    public static final String BATCH_TRACKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/tracks/get_batch";
    public static final String BATCH_ALBUMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/get_batch";
    public static final String BATCH_ANNOUNCERS_URL = "http://api.ximalaya.com/openapi-gateway-app/announcers/get_batch";
    public static final String TRACKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/browse";
    public static final String CATEGORYLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/categories/list";
    public static final String ALL_ALBUMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/get_all";
    public static final String ALBUMS_LIST = "http://api.ximalaya.com/openapi-gateway-app/albums/list";
    /**
     * A v2 path beside the unversioned ALBUMS_LIST; the two are separate addresses and neither is
     * derived from the other.
     */
    public static final String ALBUMS_LIST_V2 = "http://api.ximalaya.com/openapi-gateway-app/v2/albums/list";
    public static final String ALBUM_GUESS_LIKE = "http://api.ximalaya.com/openapi-gateway-app/albums/guess_like";
    public static final String CUSTOMIZED_TRACKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/customized/tracks";
    public static final String TRACKHOTLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/tracks/hot";
    public static final String HOTALBUMSLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/hot";
    public static final String RANKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/ranks/index_list";
    public static final String RANKS_RADIOLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/ranks/radios";
    public static final String RANK_ALBUMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/ranks/albums";
    public static final String RANK_TRACKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/ranks/tracks";
    public static final String SEARCH_TRACKLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/search/tracks";
    public static final String SEARCH_ALBUMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/search/albums";
    public static final String SEARCH_RADIOLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/search/radios";
    public static final String SEARCH_HOT_WORDS_URL = "http://api.ximalaya.com/openapi-gateway-app/search/hot_words";
    public static final String SEARCH_SUGGEST_WORDS_URL = "http://api.ximalaya.com/openapi-gateway-app/search/suggest_words";
    public static final String RECOMMEND_DOWNLOAD_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/recommend_download";
    public static final String RECOMMEND_COLLECT = "http://api.ximalaya.com/openapi-gateway-app/albums/recommend_collect";
    public static final String CUSTOMIZED_CATEGORYLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/customized/categories";
    public static final String ALBUM_BY_ANNOUNCER = "http://api.ximalaya.com/openapi-gateway-app/announcers/albums";
    public static final String DISCOVERY_BANNERLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/banners/discovery_banners";
    public static final String RANK_BANNERLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/banners/rank_banners";
    public static final String CATEGORY_BANNERLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/banners/category_banners";
    public static final String BANNERS_GET_CONTENT_LIST = "http://api.ximalaya.com/openapi-gateway-app/banners/get_content_list";
    public static final String LIVE_RADIOLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/live/radios";
    public static final String LIVE_PROGRAMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/live/get_playing_program";
    public static final String LIVE_SCHEDULELIST_URL = "http://api.ximalaya.com/openapi-gateway-app/live/schedules";
    public static final String LIVE_PROVINCELIST_URL = "http://api.ximalaya.com/openapi-gateway-app/live/provinces";
    public static final String HUMAN_RECOMMEND_CATEGORYLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/categories/human_recommend";
    public static final String HUMAN_RECOMMEND_ALBUMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/discovery_recommend_albums";
    public static final String RELATIVE_ALBUMLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/relative_album";
    public static final String RELATIVE_ALBUMLIST_USE_TRACKID_URL = "http://api.ximalaya.com/openapi-gateway-app/tracks/relative_album";
    public static final String COLUMANLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/column/quality_list";
    public static final String COLUMAN_DETAIL_URL = "http://api.ximalaya.com/openapi-gateway-app/column/detail";
    public static final String TAGLIST_URL = "http://api.ximalaya.com/openapi-gateway-app/tags/list";
    public static final String ANNOUNCER_CATEGORY = "http://api.ximalaya.com/openapi-gateway-app/announcers/categories";
    public static final String ANNOUNCER_LIST = "http://api.ximalaya.com/openapi-gateway-app/announcers/list";
    public static final String UPDATE_BATCH_URL = "http://api.ximalaya.com/openapi-gateway-app/albums/get_update_batch";
    /**
     * Second version of TAGLIST_URL; both stay defined, so callers pick by field name.
     */
    public static final String TAGLIST_URL_V2 = "http://api.ximalaya.com/openapi-gateway-app/v2/tags/list";
    /**
     * A bare key word mixed in among the addresses, not itself an address.
     */
    public static final String PLAY_TYPE = "play_type";
    public static final String LIVE_GET_RADIOS_BY_IDS = "http://api.ximalaya.com/openapi-gateway-app/live/get_radios_by_ids";
    public static final String GET_RADIOS_BY_CITY = "http://api.ximalaya.com/openapi-gateway-app/live/get_radios_by_city";
    /**
     * These three authentication addresses sit under a different root from BASE_URL, so a change
     * to the gateway prefix does not touch them.
     */
    public static final String ACCESS_TOKEN_URL = "https://api.ximalaya.com/oauth2/access_token";
    public static final String SECURE_ACCESS_TOKEN_URL = "https://api.ximalaya.com/oauth2/secure_access_token";
    public static final String GENERATE_OTP_URL = "https://api.ximalaya.com/openapi-platformcoorp-authenticate-app/platformcoorp/generate_otp";
    public static final String XDCS_EVENT_RECORD = "xdcs_event_record";
    public static final String LIVE_BATCH_RECORDS = "http://api.ximalaya.com/openapi-collector-app/live_batch_records";
    public static final String LIVE_SINGLE_RECORD = "http://api.ximalaya.com/openapi-collector-app/live_single_record";
    public static final String TRACK_BATCH_RECORDS = "http://api.ximalaya.com/openapi-collector-app/track_batch_records";
    public static final String TRACK_SINGLE_RECORD = "http://api.ximalaya.com/openapi-collector-app/track_single_record";
    public static final String COLD_BOOT_GENRE = "http://api.ximalaya.com/openapi-gateway-app/coldboot/genres";
    public static final String COLD_BOOT_SUBGENRE = "http://api.ximalaya.com/openapi-gateway-app/coldboot/sub_genres";
    public static final String COLD_BOOT_TAG = "http://api.ximalaya.com/openapi-gateway-app/coldboot/tags";
    public static final String COLD_BOOT_DETAIL = "http://api.ximalaya.com/openapi-gateway-app/coldboot/detail";
    public static final String COLD_BOOT_SUBMIT_TAG = "http://api.ximalaya.com/openapi-gateway-app/coldboot/submit_tags";
    /**
     * Another address outside the BASE_URL root.
     */
    public static final String VERSION_REGULAR_REL = "http://api.ximalaya.com/version/get_latest_version";
    /**
     * From here to the end of the string fields, values are short key names rather than addresses;
     * casing is not uniform, for example trackId versus track_id.
     */
    public static final String APPKEY = "app_key";
    public static final String APPSECRET = "app_secret";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String PAGE = "page";
    /**
     * The key for a search term is the single letter q, not a descriptive word.
     */
    public static final String SEARCH_KEY = "q";
    public static final String CATEGORY_NAME = "category_name";
    public static final String CATEGORY_ID = "category_id";
    /**
     * TRACKID and TRACK_ID are different strings in camelCase and snake_case, as are ALBUMID and
     * ALBUM_ID below, so swapping one for the other changes the key sent.
     */
    public static final String TRACKID = "trackId";
    /**
     * TRACK_IDS, ALBUM_IDS and RADIO_IDS all hold the same string ids, so a map keyed by these
     * strings keeps only one of them.
     */
    public static final String TRACK_IDS = "ids";
    public static final String TRACK_ID = "track_id";
    public static final String ALBUMID = "albumId";
    public static final String ALBUM_IDS = "ids";
    public static final String ALBUM_ID = "album_id";
    public static final String ID = "id";
    public static final String AID = "aid";
    public static final String TOP = "top";
    public static final String TYPE = "type";
    public static final String PACKID = "pack_id";
    public static final String SORT = "sort";
    public static final String TAG_NAME = "tag_name";
    public static final String ALBUM_TITLE = "album_title";
    public static final String RANK_KEY = "rank_key";
    /**
     * PRE_PAGE and TOTAL_PAGE are separate keys from PAGE above.
     */
    public static final String PRE_PAGE = "pre_page";
    public static final String TOTAL_PAGE = "total_page";
    public static final String PROGRAM_ID = "program_id";
    public static final String RADIOTYPE = "radio_type";
    public static final String CITY_CODE = "city_code";
    public static final String PROVINCECODE = "province_code";
    public static final String RADIOID = "radio_id";
    public static final String PID = "pid";
    public static final String UID = "uid";
    public static final String STARTED_AT = "started_at";
    public static final String VCATEGORY_ID = "vcategory_id";
    public static final String LIKE_COUNT = "like_count";
    public static final String PLAYED_SECS = "played_secs";
    public static final String DURATION = "duration";
    public static final String OTP = "otp";
    public static final String SIGNATURE = "sig";
    public static final String TAG = "tag";
    /**
     * An int value, not a key; paired with PAGE_SIZE on the next line, whose key is count, it
     * gives the entry count=20.
     */
    public static final int DEFAULT_PAGE_SIZE = 20;
    public static final String PAGE_SIZE = "count";
    public static final String ALBUM = "album";
    public static final String TRACK = "track";
    public static final String RANK_TYPE = "rank_type";
    public static final String PROVINCE = "province";
    public static final String PROGRAM_SCHEDULE_ID = "program_schedule_id";
    public static final String SCHEDULE = "schedule";
    public static final String PROGRAM = "program";
    public static final String RADIO = "radio";
    public static final String RADIO_IDS = "ids";
    /**
     * Also a bare key; it is not tied to any of the banner addresses by anything here.
     */
    public static final String BANNER_CONTENT_TYPE = "banner_content_type";
    public static final String CALC_DIMENSION = "calc_dimension";
    public static final String IMAGE_SCALE = "image_scale";
    public static final String ICON_SET_ID = "icon_set_id";
    public static final String CHANNEL = "channel";
    public static final String COLDBOOT_TAGS = "coldboot_tags";
    public static final String COLDBOOT_GENRE = "coldboot_genre";
    public static final String COLDBOOT_SUB_GENRE = "coldboot_sub_genre";
    /**
     * DEVICE_ID and IMEI_ID are distinct keys, so each needs its own value.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String IMEI_ID = "imei_id";
    public static final String APP_VERSION = "app_version";
    public static final String CLIENT_OS_TYPE = "client_os_type";
    public static final String DEVICE_TYPE = "device_type";
    public static final String SDK_VERSION = "sdk_version";
    /**
     * Unlike every other key here, this value is uppercase, and keys are case-sensitive strings.
     */
    public static final String URL = "URL";
    public static final String CATEGORY = "category";
    /**
     * Key name only; the numeric day values live in the nested WeekDay class below.
     */
    public static final String WEEKDAY = "weekday";

    /**
     * Inner, not static, class: its constants are compile-time values reachable as
     * DTransferConstants.EnvironmentId.ONLINE, but creating an instance needs an enclosing
     * DTransferConstants object. The codes are the distinct single bits 1, 2 and 4, so an OR of
     * any of them, such as 1 | 4 = 5, still shows which ones are set.
     */
    public class EnvironmentId {
        public static final int ONLINE = 1;
        public static final int DEVELOP = 2;
        public static final int TEST = 4;

        /**
         * Empty constructor with no fields to set.
         */
        public EnvironmentId() {
        }
    }

    /**
     * Counts Sunday as 0 up to Saturday as 6, so values are one less than java.util.Calendar day
     * constants, where Sunday is 1; converting between them needs an offset of one. Like
     * EnvironmentId it is an inner class, so instances need an enclosing object.
     */
    public class WeekDay {
        public static final int SUNDAY = 0;
        public static final int MONDAY = 1;
        public static final int TUESDAY = 2;
        public static final int WEDNESDAY = 3;
        public static final int THURSDAY = 4;
        public static final int FRIDAY = 5;
        public static final int SATURDAY = 6;

        /**
         * Empty constructor; only the static constants are used by name.
         */
        public WeekDay() {
        }
    }
}
