/*
 * Shows the results of a keyword search as a paged list of either albums or tracks, picked from
 * the fragment arguments. A refresh or doSearch resets to page 1 and calls getListData, which
 * sends to loadAlbum or loadTrack. Each of those sends a search request with the keyword and page
 * number; its callback fills the adapter, moves mPageId on when more pages remain, and sets the
 * list's load-more state. mIsLoading blocks overlapping load-mores and mRequest discards late
 * answers. While resumed, the fragment listens to the player and redraws track rows on playback
 * changes; tapping a row opens an album page or plays the track.
 */
package com.ximalaya.ting.android.htc.fragment.search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.adapter.search.SearchAlbumAdapter;
import com.ximalaya.ting.android.htc.adapter.search.SearchTrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.SearchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.SearchTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDataFragment extends BaseListFragment2 implements IXmPlayerStatusListener {

    /**
     * Argument key read once in initUi; its int picks TYPE_ALBUM or TYPE_TRACK, and a missing key
     * means TYPE_ALBUM.
     */
    public static final String BUNDLE_CONTENT_TYPE = "content_type";
    /**
     * Argument key for the starting keyword; a missing key leaves mKeyword null, so no request is
     * sent until a keyword is set.
     */
    public static final String BUNDLE_KEYWORD = "keyword";
    /**
     * Type: 专辑
     */
    public static final int TYPE_ALBUM = 0;
    /**
     * Type: 声音
     */
    public static final int TYPE_TRACK = 1;

    /**
     * 列表类型
     */
    private int mType = TYPE_ALBUM;
    private RefreshLoadMoreListView mListView;
    /**
     * Set once in initUi to a SearchAlbumAdapter or a SearchTrackAdapter; its rows are Album or
     * Track objects, which onItemClick casts back by type.
     */
    private HolderAdapter mAdapter;
    /**
     * 搜索关键字
     */
    private String mKeyword;

    /**
     * Set before a request and cleared in both callbacks; getListData drops any call while it is
     * true, so a load-more issued during a load is ignored rather than queued. A refresh clears
     * it first and so replaces the request in flight.
     */
    private boolean mIsLoading = false;

    /**
     * Counts the requests sent; an answer to any but the latest one is dropped.
     */
    private int mRequest = 0;

    /**
     * Page of the latest request, and after a success with more pages left, the next page to ask
     * for. Callbacks read it to tell a first page, which replaces the rows, from a later page,
     * which appends.
     */
    private int mPageId = 1;


    public SearchDataFragment() {
        super(false, null);
    }

    public SearchDataFragment(boolean isCanSlide, SlideView.IOnFinishListener onFinishListener) {
        super(isCanSlide, onFinishListener);
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            mType = bundle.getInt(BUNDLE_CONTENT_TYPE, TYPE_ALBUM);
            mKeyword = bundle.getString(BUNDLE_KEYWORD);
        }

        // The bottom padding equals the bottom bar height, and with clipping off the last rows can
        // scroll clear of the bar while rows still draw behind it.
        mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
        mListView.getRefreshableView().setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
        mListView.getRefreshableView().setClipToPadding(false);

        // The adapter type is fixed here from mType; a later change to mType would not swap it,
        // and onItemClick would then cast rows to the wrong type.
        if (isAlbum()) {
            mAdapter = new SearchAlbumAdapter(getActivity(), new ArrayList(), this);
        } else {
            mAdapter = new SearchTrackAdapter(getActivity(), new ArrayList(), this);
        }
        mListView.setAdapter(mAdapter);
        mListView.setOnRefreshLoadMoreListener(this);
        mListView.setOnItemClickListener(this);

    }

    @Override
    public void onPause() {
        // The listener is removed while paused and added back in onResume, so player events
        // between the two are not received.
        XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(this);

        if (mAdapter != null) {
            // Redraws rows on resume so play state that changed while paused, with no listener
            // attached, is shown.
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Only stores the keyword; nothing loads until doSearch or a refresh runs. setmKeyword below
     * does the same.
     */
    public void setKeyword(String keyword) {
        this.mKeyword = keyword;
    }

    public String getKeyword() {
        return mKeyword;
    }

    public void setmKeyword(String keyword) {
        this.mKeyword = keyword;
    }

    private boolean isAlbum() {
        return mType == TYPE_ALBUM;
    }

    @Override
    public void onRefresh() {
        // A refresh always restarts from page 1, which also makes the success callback clear the
        // old rows; it is sent even while another page or keyword is loading.
        mPageId = 1;
        // Cleared so the guard in getListData lets this request through. The older request's
        // answer is then dropped by its request-id check.
        mIsLoading = false;
        getListData(mPageId, null);
    }

    /**
     * @Description 查询数据
     */
    public void doSearch() {
        // A null or empty keyword does nothing and keeps the old rows. Otherwise rows and list
        // state are cleared and the loading state is shown before page 1 is requested.
        if (!TextUtils.isEmpty(mKeyword)) {
            mAdapter.clear();
            mListView.resetState();
            onPageLoadingCompleted(BaseFragment.LoadCompleteType.LOADING);
            onRefresh();
        }

    }

    @Override
    public void onMore() {
        // mPageId already points at the next page after a success, and the call is dropped if a
        // load is still running.
        getListData(mPageId, null);

    }

    private void loadTrack(int pageId) {

        if (!TextUtils.isEmpty(mKeyword)) {
            mIsLoading = true;
            // The id is taken after the increment, so only the callback of the newest request
            // matches mRequest.
            final int request = ++mRequest;


            Map<String, String> params = new HashMap<String, String>();
            params.put(DTransferConstants.SEARCH_KEY, mKeyword);
            // The page number is sent as a decimal string, for example page 2 as "2".
            params.put(DTransferConstants.PAGE, pageId + "");

            CommonRequest.getSearchedTracks(params, new IDataCallBack<SearchTrackList>() {

                @Override
                public void onSuccess(SearchTrackList object) {
                    if (request != mRequest) {
                        return;
                    }
                    // The flag is cleared even when canUpdateUi is false, so a later request is
                    // not blocked.
                    mIsLoading = false;

                    if (canUpdateUi()) {
                        onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);

                        // mPageId still equals the requested page here, because it only rises
                        // below, after rows are added.
                        if (mPageId == 1) {
                            mAdapter.clear();
                        }

                        if (object != null && object.getTracks() != null && !object.getTracks().isEmpty()) {
                            mAdapter.addListData(object.getTracks());

                            // With a total of 3 pages, page 1 and page 2 each raise mPageId and
                            // keep load-more on. Page 3 fails the check, so load-more is turned
                            // off and mPageId stays 3.
                            if (!(object.getTotalPage() > mPageId)) {
                                mListView.onRefreshComplete(false);

                            } else {
                                mListView.onRefreshComplete(true);

                                mPageId++;
                            }
                        } else {

                            // A null or empty track list shows the no-content state for any page,
                            // and it does not change mPageId.
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
                            mListView.onRefreshComplete();

                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (request != mRequest) {
                        return;
                    }
                    mIsLoading = false;

                    if (canUpdateUi()) {
                        // On a first page the old rows are cleared and the network error state is
                        // shown. On a later page the rows stay and a toast is shown. Because
                        // mPageId was not raised, the next load-more asks for the same page again.
                        if (mPageId == 1) {
                            mAdapter.clear();
                            mListView.onRefreshComplete(true);
                            mListView.setHasMoreNoFooterView(false);
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.NETWOEKERROR);
                        } else {
                            showToastShort(R.string.net_error);
                            mListView.onRefreshComplete(true);
                        }
                    }
                }
            });

        }
    }

    /**
     * Same flow as loadTrack, with album search, album rows and its own request-id check against
     * the shared mRequest.
     */
    private void loadAlbum(int pageId) {
        if (!TextUtils.isEmpty(mKeyword)) {
            mIsLoading = true;
            final int request = ++mRequest;

            Map<String, String> params = new HashMap<String, String>();
            params.put(DTransferConstants.SEARCH_KEY, mKeyword);
            params.put(DTransferConstants.PAGE, pageId + "");

            CommonRequest.getSearchedAlbums(params, new IDataCallBack<SearchAlbumList>() {

                @Override
                public void onSuccess(SearchAlbumList object) {
                    if (request != mRequest) {
                        return;
                    }
                    mIsLoading = false;

                    if (canUpdateUi()) {
                        onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);

                        if (mPageId == 1) {
                            mAdapter.clear();
                        }

                        if (object != null && object.getAlbums() != null
                                && !object.getAlbums().isEmpty()) {
                            mAdapter.addListData(object.getAlbums());
                            if (!(object.getTotalPage() > mPageId)) {
                                mListView.onRefreshComplete(false);
                            } else {
                                mListView.onRefreshComplete(true);
                                mPageId++;
                            }
                        } else {
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
                            mListView.onRefreshComplete();
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (request != mRequest) {
                        return;
                    }
                    mIsLoading = false;
                    if (canUpdateUi()) {
                        if (mPageId == 1) {
                            mAdapter.clear();
                            mListView.onRefreshComplete(true);
                            mListView.setHasMoreNoFooterView(false);
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.NETWOEKERROR);
                        } else {
                            showToastShort(R.string.net_error);
                            mListView.onRefreshComplete(true);
                        }
                    }
                }
            });
        }

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header views, so they are removed to get the adapter index. A
        // tap on a header or footer gives an index out of range and is ignored.
        position = position - mListView.getRefreshableView().getHeaderViewsCount();

        List<?> list = mAdapter.getListData();
        if (list == null || position < 0 || position >= list.size()) {
            return;
        }

        if (isAlbum()) {
            /********** 统计：搜索内容（专辑） ***********/
            ToolUtil.onEvent(getActivity(), EventStatisticsIds.SEARCH_ALBUM_CLICK);
            Album al = (Album) list.get(position);
            if (al != null) {
                Bundle bundle = new Bundle();
                // The album is passed to AlbumFragment as Gson JSON under the "album" key.
                bundle.putString("album", new Gson().toJson(al));
                startFragment(AlbumFragment.class, bundle);
            }
        } else {
            /********** 统计：搜索内容（声音） ***********/
            ToolUtil.onEvent(getActivity(), EventStatisticsIds.SEARCH_SOUND_CLICK);

            Track t = (Track) list.get(position);
            if (t != null) {
                // Starts playback of the tapped track; the player events that follow redraw the
                // list through notifyAdapter.
                PlayTools.playTrack(getActivity(), t, true);
            }
        }
    }

    @Override
    protected void getListData(int pageId, Map<String, Object> data) {
        // A call that comes while a request is running is dropped, not queued, including
        // load-mores.
        if (!mIsLoading) {

            if (isAlbum()) {
                loadAlbum(pageId);
            } else {
                loadTrack(pageId);
            }

        }
    }

    @Override
    protected void loadData() {
        // Asks for page 1 directly, but does not set mPageId.
        mListView.resetState();

        getListData(1, null);
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_list_no_title;
    }

    @Override
    public void onPlayStart() {
        notifyAdapter();
    }

    @Override
    public void onPlayPause() {
        notifyAdapter();
    }

    @Override
    public void onPlayStop() {
        notifyAdapter();
    }

    @Override
    public void onSoundPlayComplete() {
        notifyAdapter();
    }

    @Override
    public void onSoundPrepared() {
    }

    @Override
    public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
        notifyAdapter();
    }

    @Override
    public void onBufferingStart() {
    }

    @Override
    public void onBufferingStop() {
    }

    @Override
    public void onBufferProgress(int percent) {
    }

    @Override
    public void onPlayProgress(int currPos, int duration) {
    }

    @Override
    public boolean onError(XmPlayerException exception) {
        // A player error also redraws track rows so no row is left showing as playing.
        notifyAdapter();
        return false;
    }

    private void notifyAdapter() {
        // Only track rows reflect playback state, so the album list ignores player events.
        if (!isAlbum()) {

            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }

    }

}
