/*
 * Every public method only pairs a URL constant with a model class and hands both to get, which
 * builds the request with BaseBuilder, runs it through BaseCall and maps each outcome to one
 * callback. The statuses, the body and parse results are checked in order, so each request ends in
 * exactly one onSuccess or onError, posted to the main looper. Shared state is the static Gson
 * with its ColumnDetail adapter, and the singleton's Config, which setHttpConfig also pushes into
 * the static config of BaseCall and BaseBuilder.
 */
package com.ximalaya.ting.android.opensdk.datatrasfer;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Response;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.httputil.BaseBuilder;
import com.ximalaya.ting.android.opensdk.httputil.BaseCall;
import com.ximalaya.ting.android.opensdk.httputil.Config;
import com.ximalaya.ting.android.opensdk.httputil.IHttpCallBack;
import com.ximalaya.ting.android.opensdk.httputil.XimalayaException;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.HotAggregationList;
import com.ximalaya.ting.android.opensdk.model.album.HumanRecommendAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.RecommendCollectAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.RelativeAlbums;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.UpdateBatchList;
import com.ximalaya.ting.android.opensdk.model.banner.BannersContentList;
import com.ximalaya.ting.android.opensdk.model.banner.CategoryBannerList;
import com.ximalaya.ting.android.opensdk.model.banner.DiscoveryBannerList;
import com.ximalaya.ting.android.opensdk.model.banner.RankBannerList;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetail;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetailAlbum;
import com.ximalaya.ting.android.opensdk.model.column.ColumnDetailTrack;
import com.ximalaya.ting.android.opensdk.model.column.ColumnList;
import com.ximalaya.ting.android.opensdk.model.download.RecommendDownload;
import com.ximalaya.ting.android.opensdk.model.ranks.RankAlbumList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankTrackList;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.LastPlayTrackList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.model.word.HotWordList;
import com.ximalaya.ting.android.opensdk.model.word.SuggestWords;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Requests to the open API. Each method sends its params as a GET query to its URL in
 * DTransferConstants, parses the JSON answer into the model and calls back on the main thread.
 * An HTTP status of 400 or more gives onError(status, the message of the error body); an I/O
 * failure gives onError(604, ...) and an unreadable answer onError(603, ...).
 */
public class CommonRequest {
    /**
     * Used both for a body Gson cannot parse and for one that parses to null.
     */
    public static final int ERROR_CODE_PARSE = 603;

    /**
     * One Gson for all requests; the adapter changes only how ColumnDetail is read.
     */
    private static final Gson sGson = new GsonBuilder()
            .registerTypeAdapter(ColumnDetail.class, new JsonDeserializer<ColumnDetail>() {
                @Override
                public ColumnDetail deserialize(JsonElement json, Type type, JsonDeserializationContext context) {
                    // The column's content type picks the subclass: 1 albums, 2 tracks.
                    Gson plain = new Gson();
                    // The JSON is parsed twice, first only to read the content type; any value
                    // other than 2, including a missing one (0), yields ColumnDetailAlbum.
                    int contentType = plain.fromJson(json, ColumnDetail.class).getColumnContentType();
                    return plain.fromJson(json, contentType == 2 ? ColumnDetailTrack.class : ColumnDetailAlbum.class);
                }
            }).create();

    /**
     * Built lazily by getInstanse; synchronized so threads racing on first use get the same
     * instance.
     */
    private static CommonRequest sInstance;
    /**
     * Null until setHttpConfig is called.
     */
    private Config mHttpConfig;

    public static synchronized CommonRequest getInstanse() {
        if (sInstance == null) {
            sInstance = new CommonRequest();
        }
        return sInstance;
    }

    public Config getHttpConfig() {
        return mHttpConfig;
    }

    /**
     * Applies the config (timeouts, proxy, headers) to the shared client; null restores the
     * defaults.
     */
    public void setHttpConfig(Config config) {
        mHttpConfig = config;
        // BaseCall gets a fresh default Config for null, but BaseBuilder gets null itself, which
        // makes urlGet add no extra headers.
        BaseCall.setHttpConfig(config != null ? config : new Config());
        BaseBuilder.setHttpConfig(config);
    }

    /**
     * type is a plain Type, so nothing checks it against T; each public wrapper must pass the
     * model class that matches its callback's type.
     */
    private static <T> void get(String url, Map<String, String> params, final Type type,
                                final IDataCallBack<T> callBack) {
        // A Handler on the main looper per call, so callbacks run on the main thread whatever
        // thread calls get or answers it.
        final Handler handler = new Handler(Looper.getMainLooper());
        com.squareup.okhttp.Request request;
        // A build failure is posted to the callback like any other error instead of being thrown
        // to the caller.
        try {
            request = BaseBuilder.urlGet(url, params).build();
        } catch (final XimalayaException e) {
            postError(handler, callBack, e.getErrorCode(), e.getMessage());
            return;
        }
        BaseCall.doAsync(request, new IHttpCallBack() {
            @Override
            public void onResponse(Response response) {
                int code = response.code();
                String body;
                try {
                    // The body is read before the status check so an error body can give the
                    // message; a read failure is reported as 604 even for an error status.
                    body = response.body().string();
                } catch (Exception e) {
                    postError(handler, callBack, 604, e.getMessage());
                    return;
                }
                // Any status below 400 is parsed as the model.
                if (code >= 400) {
                    postError(handler, callBack, code, errorMessage(body, code));
                    return;
                }
                final T result;
                try {
                    // Gson returns null for an empty body instead of throwing, which the null
                    // check below catches.
                    result = sGson.fromJson(body, type);
                } catch (Exception e) {
                    postError(handler, callBack, ERROR_CODE_PARSE, "parse error: " + e.getMessage());
                    return;
                }
                // The callback never gets onSuccess(null); an empty answer is a 603 error.
                if (result == null) {
                    postError(handler, callBack, ERROR_CODE_PARSE, "empty answer");
                    return;
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onSuccess(result);
                    }
                });
            }

            @Override
            public void onFailure(int code, String errorMessage) {
                // BaseCall's code and message pass through unchanged.
                postError(handler, callBack, code, errorMessage);
            }
        });
    }

    /** The error body is {"error_no":..,"error_code":..,"error_desc":..}; otherwise the status. */
    private static String errorMessage(String body, int code) {
        try {
            // Example: {"error_desc":"x"} gives "x"; with status 500, a body "oops", a JSON array
            // or an object without error_desc throws or misses and gives "http error(500)".
            JsonObject error = JsonParser.parseString(body).getAsJsonObject();
            if (error.has("error_desc")) {
                return error.get("error_desc").getAsString();
            }
        } catch (Exception e) {
            // not a JSON error body
        }
        return "http error(" + code + ")";
    }

    private static void postError(Handler handler, final IDataCallBack<?> callBack, final int code,
                                  final String message) {
        // Even errors found before the call starts arrive later on the main looper, never inside
        // the caller's own stack.
        handler.post(new Runnable() {
            @Override
            public void run() {
                callBack.onError(code, message);
            }
        });
    }

    public static void getRecommendAlbum(Map<String, String> params, IDataCallBack<HumanRecommendAlbumList> callBack) {
        get(DTransferConstants.HUMAN_RECOMMEND_ALBUMLIST_URL, params, HumanRecommendAlbumList.class, callBack);
    }

    public static void getDiscoveryBannerList(Map<String, String> params, IDataCallBack<DiscoveryBannerList> callBack) {
        get(DTransferConstants.DISCOVERY_BANNERLIST_URL, params, DiscoveryBannerList.class, callBack);
    }

    public static void getBannersContentList(Map<String, String> params, IDataCallBack<BannersContentList> callBack) {
        get(DTransferConstants.BANNERS_GET_CONTENT_LIST, params, BannersContentList.class, callBack);
    }

    public static void getColumnList(Map<String, String> params, IDataCallBack<ColumnList> callBack) {
        get(DTransferConstants.COLUMANLIST_URL, params, ColumnList.class, callBack);
    }

    /** Hands on a ColumnDetailAlbum or a ColumnDetailTrack, by the column's content type. */
    public static void getComlumnDetail(Map<String, String> params, IDataCallBack<ColumnDetail> callBack) {
        get(DTransferConstants.COLUMAN_DETAIL_URL, params, ColumnDetail.class, callBack);
    }

    public static void getBatchTracks(Map<String, String> params, IDataCallBack<BatchTrackList> callBack) {
        get(DTransferConstants.BATCH_TRACKLIST_URL, params, BatchTrackList.class, callBack);
    }

    public static void getRankList(Map<String, String> params, IDataCallBack<RankList> callBack) {
        get(DTransferConstants.RANKLIST_URL, params, RankList.class, callBack);
    }

    public static void getRankBannerList(Map<String, String> params, IDataCallBack<RankBannerList> callBack) {
        get(DTransferConstants.RANK_BANNERLIST_URL, params, RankBannerList.class, callBack);
    }

    public static void getRankTrackList(Map<String, String> params, IDataCallBack<RankTrackList> callBack) {
        get(DTransferConstants.RANK_TRACKLIST_URL, params, RankTrackList.class, callBack);
    }

    public static void getRankAlbumList(Map<String, String> params, IDataCallBack<RankAlbumList> callBack) {
        get(DTransferConstants.RANK_ALBUMLIST_URL, params, RankAlbumList.class, callBack);
    }

    public static void getCategories(Map<String, String> params, IDataCallBack<CategoryList> callBack) {
        get(DTransferConstants.CATEGORYLIST_URL, params, CategoryList.class, callBack);
    }

    public static void getTags(Map<String, String> params, IDataCallBack<TagList> callBack) {
        get(DTransferConstants.TAGLIST_URL, params, TagList.class, callBack);
    }

    public static void getHotAggregationList(Map<String, String> params, IDataCallBack<HotAggregationList> callBack) {
        get(DTransferConstants.HOT_AGGREGATION_URL, params, HotAggregationList.class, callBack);
    }

    public static void getCategoryBannerList(Map<String, String> params, IDataCallBack<CategoryBannerList> callBack) {
        get(DTransferConstants.CATEGORY_BANNERLIST_URL, params, CategoryBannerList.class, callBack);
    }

    public static void getTracks(Map<String, String> params, IDataCallBack<TrackList> callBack) {
        get(DTransferConstants.TRACKLIST_URL, params, TrackList.class, callBack);
    }

    public static void getBatch(Map<String, String> params, IDataCallBack<BatchAlbumList> callBack) {
        get(DTransferConstants.BATCH_ALBUMLIST_URL, params, BatchAlbumList.class, callBack);
    }

    /**
     * AlbumListFragment pages its category list through this with category id, tag name,
     * calc_dimension, page and count.
     */
    public static void getAlbums(Map<String, String> params, IDataCallBack<AlbumList> callBack) {
        get(DTransferConstants.ALBUMS_LIST, params, AlbumList.class, callBack);
    }

    /**
     * Used by AlbumListFragment's related list with the album id.
     */
    public static void getRelativeAlbums(Map<String, String> params, IDataCallBack<RelativeAlbums> callBack) {
        get(DTransferConstants.RELATIVE_ALBUMLIST_URL, params, RelativeAlbums.class, callBack);
    }

    /**
     * Same model as getRelativeAlbums, found from a track id at another URL.
     */
    public static void getRelativeAlbumsUseTrackId(Map<String, String> params, IDataCallBack<RelativeAlbums> callBack) {
        get(DTransferConstants.RELATIVE_ALBUMLIST_USE_TRACKID_URL, params, RelativeAlbums.class, callBack);
    }

    public static void getSuggestWord(Map<String, String> params, IDataCallBack<SuggestWords> callBack) {
        get(DTransferConstants.SEARCH_SUGGEST_WORDS_URL, params, SuggestWords.class, callBack);
    }

    public static void getHotWords(Map<String, String> params, IDataCallBack<HotWordList> callBack) {
        get(DTransferConstants.SEARCH_HOT_WORDS_URL, params, HotWordList.class, callBack);
    }

    public static void getSearchedAlbums(Map<String, String> params, IDataCallBack<SearchAlbumList> callBack) {
        get(DTransferConstants.SEARCH_ALBUMLIST_URL, params, SearchAlbumList.class, callBack);
    }

    public static void getSearchedTracks(Map<String, String> params, IDataCallBack<SearchTrackList> callBack) {
        get(DTransferConstants.SEARCH_TRACKLIST_URL, params, SearchTrackList.class, callBack);
    }

    public static void getRecommendCollect(Map<String, String> params, IDataCallBack<RecommendCollectAlbumList> callBack) {
        get(DTransferConstants.RECOMMEND_COLLECT, params, RecommendCollectAlbumList.class, callBack);
    }

    public static void getUpdateBatch(Map<String, String> params, IDataCallBack<UpdateBatchList> callBack) {
        get(DTransferConstants.UPDATE_BATCH_URL, params, UpdateBatchList.class, callBack);
    }

    public static void getLastPlayTracks(Map<String, String> params, IDataCallBack<LastPlayTrackList> callBack) {
        get(DTransferConstants.LAST_PLAY_TRACKLIST_URL, params, LastPlayTrackList.class, callBack);
    }

    public static void getRecommendDownloadList(Map<String, String> params, IDataCallBack<RecommendDownload> callBack) {
        get(DTransferConstants.RECOMMEND_DOWNLOAD_URL, params, RecommendDownload.class, callBack);
    }
}
