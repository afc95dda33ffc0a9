/*
 * Lists the downloaded tracks of one album, identified by the "album_id" argument, under a header
 * that shows the track count and a sort toggle. loadData reads the tracks from the current
 * Downloader on a background task and keeps them in mTracksForSort as the source order. It then
 * fills the adapter in the order saved for that album in SharedPreferences, and the toggle flips
 * that saved order and rebuilds the adapter from mTracksForSort. Tapping a track plays the whole
 * adapter list from that row, provided the track's file still exists. While resumed, the fragment
 * listens to player status and redraws the rows on playback changes.
 */
package com.ximalaya.ting.android.htc.fragment.download;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.adapter.download.DownloadedTrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloadedTrackListFragment extends BaseFragment2 implements AdapterView.OnItemClickListener,
        IXmPlayerStatusListener {

    private RefreshLoadMoreListView mListView;
    private DownloadedTrackAdapter mAdapter;
    private long mAlbumId;
    private TextView mSoundsCountTV;
    private TextView mSortTV;
    /**
     * Tracks in the order the Downloader returned them; every reordering is derived from this
     * list, not from the adapter's current order.
     */
    private List<Track> mTracksForSort = new ArrayList<Track>();

    public DownloadedTrackListFragment() {
        super(true, null);
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
        if (getActivity() != null && !getActivity().isFinishing()) {
            // Adds 70dp of bottom padding and turns off clipToPadding, so the last row can scroll
            // above that area while rows still draw through it.
            mListView.getRefreshableView().setPadding(0, 0, 0, BaseUtil.dp2px(getActivity(), 70));
            mListView.getRefreshableView().setClipToPadding(false);
        }
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mAdapter = new DownloadedTrackAdapter(getActivity(), new ArrayList<Track>(), this);
        mListView.setAdapter(mAdapter);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View headerView = inflater.inflate(R.layout.view_album_list_header, mListView.getRefreshableView(), false);
        mSoundsCountTV = (TextView) headerView.findViewById(R.id.sound_count);
        mSortTV = (TextView) headerView.findViewById(R.id.sort);
        mListView.getRefreshableView().addHeaderView(headerView);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // Without arguments, mAlbumId stays 0, and the preference key and the Downloader query
            // both use 0.
            mAlbumId = bundle.getLong("album_id");
        }

        mSortTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OneClickHelper.getInstance().onClick(v)) {
                    doChangeSort();
                }

            }
        });

        mListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added here and removed in onPause; rows are redrawn because playback may
        // have changed while the fragment was paused.
        XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(this);
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
    }

    // 1 = ascending, -1 = descending
    private void doChangeSort() {
        // With fewer than two tracks there is nothing to reverse, so the saved order is left
        // untouched. This also covers taps before loadData has finished.
        if (mTracksForSort == null || mTracksForSort.size() <= 1) {
            return;
        }
        SharedPreferencesUtil shared = SharedPreferencesUtil.getInstance(getActivity());
        // The order is stored per album by appending the album id to the preference key, and it
        // defaults to normal order.
        int currentOrderType = shared.getInt(ALiPrefConstants.DOWNLOAD_ALBUM_SOUNDLIST_ORDER + mAlbumId, HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER);
        // A stored value matching neither constant leaves currentOrderType unchanged and saves
        // nothing, so the list is rebuilt in that same order.
        switch (currentOrderType) {
            case HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER:
                currentOrderType = HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_REVERSE_ORDER;
                shared.saveInt(ALiPrefConstants.DOWNLOAD_ALBUM_SOUNDLIST_ORDER + mAlbumId, HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_REVERSE_ORDER);
                break;
            case HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_REVERSE_ORDER:
                currentOrderType = HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER;
                shared.saveInt(ALiPrefConstants.DOWNLOAD_ALBUM_SOUNDLIST_ORDER + mAlbumId, HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER);
                break;
        }
        doOrderTracklist(currentOrderType);
        // Runs after the save so that updateOrderView, which rereads the preference, shows the new
        // order's icon.
        updateOrderView();
    }


    @Override
    protected void loadData() {
        // The page is marked OK before the query starts, so no loading view appears; a null or
        // empty result leaves the list and header unchanged.
        onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
        new MyAsyncTask<Void, Void, List<Track>>() {

            @Override
            protected List<Track> doInBackground(Void... params) {
                List<Track> result = null;
                Downloader downloader = Downloader.getCurrentInstance();
                if (downloader != null) {
                    result = downloader.getDownloadedTrackListInAlbum(mAlbumId);
                }

                return result;
            }

            @Override
            protected void onPostExecute(List<Track> result) {
                if (result != null && result.size() > 0) {
                    SharedPreferencesUtil shared = SharedPreferencesUtil.getInstance(getActivity());
                    int currentOrderType = shared.getInt(ALiPrefConstants.DOWNLOAD_ALBUM_SOUNDLIST_ORDER + mAlbumId, HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER);
                    mTracksForSort.clear();
                    mTracksForSort.addAll(result);
                    mAdapter.clear();
                    // The saved order is applied on load, so an album reversed earlier opens
                    // reversed.
                    mAdapter.addListData(doGetSortedListByOrder(currentOrderType, mTracksForSort));
                    // The page title comes from the album of the first track, which the size check
                    // above guarantees exists.
                    setTitle(mTracksForSort.get(0).getAlbum().getAlbumTitle());
                    mSoundsCountTV.setText("已下载(" + result.size() + ")");
                    updateOrderView();
                }
            }

        }.execute();
    }


    /**
     * Counts the adapter rows rather than mTracksForSort, so the header reflects tracks removed
     * from the adapter.
     */
    public void updateSoundCountTitle() {
        mSoundsCountTV.setText("已下载(" + mAdapter.getCount() + ")");
    }

    /**
     * 更细声音列表顺序
     */
    private void updateOrderView() {
        if (mSortTV != null) {
            SharedPreferencesUtil shared = SharedPreferencesUtil.getInstance(getActivity());
            int currentOrderType = shared.getInt(ALiPrefConstants.DOWNLOAD_ALBUM_SOUNDLIST_ORDER + mAlbumId, HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER);
            if (currentOrderType == HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER) {
                mSortTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_sort_asc, 0, 0, 0);
            } else {
                mSortTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_sort_desc, 0, 0, 0);
            }
        }
    }

    /**
     * Normal order returns the source list itself without copying. Any other order returns a new
     * reversed copy, so the source keeps its order: [a,b,c] gives [c,b,a] while mTracksForSort
     * stays [a,b,c].
     */
    private List<Track> doGetSortedListByOrder(int orderType, List<Track> source) {
        List<Track> sortedList = new ArrayList<Track>();
        if (orderType == HTCConstants.DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER) {
            sortedList = source;
        } else {
            sortedList.addAll(source);
            Collections.reverse(sortedList);
        }
        return sortedList;
    }

    /**
     * 根据orderType排序
     */
    private void doOrderTracklist(int orderType) {
        // With no source tracks there is nothing to reorder, so the tracks are loaded from the
        // Downloader instead.
        if (mTracksForSort != null && mTracksForSort.size() > 0) {
            // Rows deleted from the adapter are dropped from the source too.
            mTracksForSort.retainAll(mAdapter.getListData());
            mAdapter.clear();
            mAdapter.addListData(doGetSortedListByOrder(orderType, mTracksForSort));
        } else {
            loadData();
        }

    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_list;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Header rows are subtracted from the position, and indexes outside the adapter's rows are
        // ignored.
        int index = position - mListView.getRefreshableView().getHeaderViewsCount();
        if (mAdapter.getCount() != 0 && index >= 0
                && index < mAdapter.getListData().size()) {
            Track sound = (Track) mAdapter.getItem(index);
            // An empty saved path and a missing file both show "下载声音已不存在" and skip playback.
            if (TextUtils.isEmpty(sound.getDownloadedSaveFilePath())) {
                showToastShort("下载声音已不存在");
            } else {
                File file = new File(sound.getDownloadedSaveFilePath());
                if (!file.exists()) {
                    showToastShort("下载声音已不存在");
                } else {
                    // The whole adapter list is handed to the player starting at the tapped index,
                    // so playback continues in the order shown on screen.
                    PlayTools.playList(getActivity(),mAdapter.getListData(),index);
                }
            }
        }
    }

    /**
     * Start, pause, stop, completion, sound switch and error redraw the rows so the adapter can
     * reflect the player state; prepare, buffering and progress events are ignored.
     */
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
        notifyAdapter();
        return false;
    }

    private void notifyAdapter() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
