/*
 * Shows the user's downloaded albums in a list, followed by a "推荐下载" section of recommended albums
 * fetched from the network. Above the list sit two headers: one for downloads still in progress,
 * and one showing how much storage the downloads use. onResume registers mDownloadCallback with
 * the current Downloader and calls updateData, and onPause unregisters it, so download events only
 * reload the list between those two calls. updateData reads the album list on a background task,
 * replaces the adapter contents, then updates the header and appends the recommendations. Tapping
 * a downloaded album opens its track list, while tapping a recommended album opens the album page.
 */
package com.ximalaya.ting.android.htc.fragment.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.download.DownLoadedAlbum;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.adapter.download.DownloadedAlbumAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.FileSizeUtil;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.download.RecommendDownload;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadedFragment extends BaseFragment2 {

    private RefreshLoadMoreListView mListView;
    private DownloadedAlbumAdapter mAdapter;
    private View mDownloadingHeader;
    private View mDownloadedHeader;
    private LinearLayout mHeaderParent;


    private TextView mDownloadingTv;
    private TextView mSpaceTv;
    /**
     * Caches the recommended albums from the first non-empty response, so later reloads append
     * them again without another request.
     */
    private List<Album> mRecommendData = new ArrayList<Album>();

    /**
     * Shown when the page reaches the NOCONTENT state, which happens when there are neither
     * downloaded nor recommended albums.
     */
    @Override
    protected View getNoContentView() {
        View view = View.inflate(getActivity(), R.layout.view_no_content, null);
        TextView noContentTv = (TextView) view.findViewById(R.id.textView1);
        noContentTv.setText(R.string.no_downloaded_sound);

        return view;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        // The adapter holds mixed rows: DownLoadedAlbum entries, then the "推荐下载" section title as
        // a String, then recommended Album entries, hence List<Object>.
        mAdapter = new DownloadedAlbumAdapter(getActivity(), new ArrayList<Object>(), this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // When OneClickHelper rejects the click, the tap is dropped before any navigation.
                if (!OneClickHelper.getInstance().onClick(view)) {
                    return;
                }

                if (mAdapter == null || mAdapter.getCount() == 0) {
                    return;
                }

                // List positions include header rows, so the header count is subtracted; with one
                // header, position 1 maps to adapter index 0.
                int index = position - mListView.getRefreshableView().getHeaderViewsCount();
                if (index < 0 || index + 1 > mAdapter.getCount()) {
                    return;
                }
                Object item = mAdapter.getItem(index);

                // The String section-title row matches neither branch, so tapping it does nothing.
                if (item instanceof DownLoadedAlbum) {

                    // to downloadedTrack list
                    ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_DEFAULT_DOWNLOAD);
                    Bundle bundle = new Bundle();
                    DownLoadedAlbum downloadedAlbum = (DownLoadedAlbum) item;
                    // Only the id is passed; DownloadedTrackListFragment reads it back from
                    // "album_id" and loads the tracks itself.
                    bundle.putLong("album_id", downloadedAlbum.getAlbum().getAlbumId());
                    startFragment(DownloadedTrackListFragment.class, bundle);
                } else if (item instanceof Album) {
                    // to albumFragment
                    ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_DEFAULT_RECOMMEND);
                    Album album = (Album) item;
                    Bundle bundle = new Bundle();
                    // The whole album is sent to AlbumFragment as Gson JSON under "album" rather
                    // than as an id.
                    String albumJson = new Gson().toJson(album);
                    bundle.putString("album", albumJson);
                    startFragment(AlbumFragment.class, bundle);
                }
            }
        });

        // A single vertical container is the list's only header, so each inner header can be
        // hidden with GONE without changing the header count that onItemClick subtracts.
        mHeaderParent = new LinearLayout(getActivity());
        mHeaderParent.setOrientation(LinearLayout.VERTICAL);
        mListView.getRefreshableView().addHeaderView(mHeaderParent);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflated with the list as the layout parent but not attached, then added to
        // mHeaderParent; the same applies to mDownloadedHeader below.
        mDownloadingHeader = inflater.inflate(R.layout.view_downloading_header, mListView, false);
        mDownloadingHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (OneClickHelper.getInstance().onClick(v)) {
                    startFragment(DownloadingFragment.class, null);
                }
            }
        });
        mDownloadingTv = (TextView) mDownloadingHeader.findViewById(R.id.downloading_count);
        mHeaderParent.addView(mDownloadingHeader);

        mDownloadedHeader = inflater.inflate(R.layout.view_list_header, mListView, false);
        TextView titleTv = (TextView) mDownloadedHeader.findViewById(R.id.title_tv);
        titleTv.setText("已下载");
        mSpaceTv = (TextView) mDownloadedHeader.findViewById(R.id.info);
        mDownloadedHeader.findViewById(R.id.btn_more).setVisibility(View.GONE);
        mHeaderParent.addView(mDownloadedHeader);

        mListView.setAdapter(mAdapter);
        // Fills in the storage text once at creation; download events and reloads call this again
        // later.
        refreshSpaceSize();
    }


    /**
     * Computes the download directory size and the free space of the chosen volume on a new
     * thread, because both calls touch the file system, then posts the text to the UI thread.
     */
    private void refreshSpaceSize() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final double downloadSize = FileUtil.sizeOfDownloadDirectory(getActivity());
                // The saved storage index picks the volume; position 0 is the default when no
                // choice was stored, or when the index is past the list (its card removed).
                int positionOfStore = SharedPreferencesUtil.getInstance(getActivity()).getInt(ALiPrefConstants.STORE_POSITION_SETTING, 0);
                if (positionOfStore >= StorageUtils.getVoldFilePaths().size()) {
                    positionOfStore = 0;
                }
                double availableSize;
                // Internal free space is shown when the chosen volume is the system path;
                // otherwise external free space is shown.
                if (StorageUtils.getVoldFilePaths().get(positionOfStore).equals(FileSizeUtil.getSysPath())) {
                    availableSize = FileSizeUtil.getAvailableInternalMemorySize();
                } else {
                    availableSize = FileSizeUtil.getAvailableExternalMemorySize();
                }

                // getActivity() is null once the fragment is detached, so the result is dropped
                // rather than posted.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    final double finalAvailableSize = availableSize;
                    getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (canUpdateUi()) {
                                mSpaceTv.setVisibility(View.VISIBLE);
                                // Reads as used/free, for example "已占用12MB/3.2GB", where the first
                                // figure is the download directory size and the second is the free
                                // space on the chosen volume.
                                mSpaceTv.setText("已占用" + StringUtil.getFriendlyFileSize(downloadSize) + "/" + StringUtil.getFriendlyFileSize(finalAvailableSize));
                            }
                        }
                    });
                }
            }
        }).start();
    }


    /**
     * Shows the in-progress header with the unfinished task count, and hides it when the count is
     * 0. If there is no Downloader, the header is left as it was.
     */
    private void updateDownloadHeader() {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            int count = downloader.getUnfinishedTasks().size();
            if (count > 0) {
                mDownloadingHeader.setVisibility(View.VISIBLE);
                mDownloadingTv.setText("正在下载" + count + "条声音");
            } else {
                mDownloadingHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Intentionally empty: loading is driven by onResume through updateData, so every return to
     * the page reloads.
     */
    @Override
    protected void loadData() {
    }

    // 首次创建或显示时请求数据（重写）
    @Override
    public void onResume() {
        super.onResume();
        Downloader downloader = Downloader.getCurrentInstance();
        // Without a current Downloader, no listener is added and no load happens.
        if (downloader != null) {
            downloader.addDownLoadListener(mDownloadCallback);
            updateData();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            downloader.removeDownLoadListener(mDownloadCallback);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Completion, track updates and deletions cause a reload; progress, start, error and cancel
     * events leave the list unchanged.
     */
    private IDataCallback mDownloadCallback = new IDataCallback() {
        @Override
        public void onComplete(Track track) {
            updateData();
        }

        @Override
        public void onDownloadProgress(Track track) {

        }

        @Override
        public void onCancel(Track track) {
        }

        @Override
        public void onUpdateTrack(Track track) {
            updateDownloadHeader();
            refreshSpaceSize();
            updateData();
        }

        @Override
        public void onStartNewTask(Track track) {

        }

        @Override
        public void onError(Track track) {

        }
        @Override
        public void onDelete() {
            updateData();
        }

    };

    /**
     * Shows the loading state only when the list is empty; otherwise the old rows stay visible
     * while the reload runs.
     */
    private void updateData() {
        if (mAdapter.getCount() == 0) {
            onPageLoadingCompleted(BaseFragment.LoadCompleteType.LOADING);
        } else {
            onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
        }
        new MyAsyncTask<Void, Void, List<DownLoadedAlbum>>() {

            @Override
            protected List<DownLoadedAlbum> doInBackground(Void... params) {
                List<DownLoadedAlbum> result = null;
                Downloader downloader = Downloader.getCurrentInstance();
                if (downloader != null) {
                    // The downloaded-album query runs in doInBackground, off the UI thread.
                    result = downloader.getDownLoadedAlbumList();
                }
                return result;
            }

            @Override
            protected void onPostExecute(List<DownLoadedAlbum> result) {
                super.onPostExecute(result);
                // Skips all UI work if the fragment can no longer update its views by the time the
                // task finishes.
                if (canUpdateUi()) {
                    updateDownloadHeader();
                    if (result != null && result.size() > 0) {
                        onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
                        // The contents are replaced rather than merged, which also removes the
                        // previous recommendation rows; without the clear, appendRecommendData
                        // would add a second copy.
                        mAdapter.getListData().clear();
                        mAdapter.getListData().addAll(result);
                        mAdapter.notifyDataSetChanged();
                    } else {
                        // With no downloads the list is emptied, and appendRecommendData may still
                        // fill it with recommendations.
                        mAdapter.getListData().clear();
                        mAdapter.notifyDataSetChanged();
                    }

                    updateloadByCount();

                    //make sure updating ui before AppendRecommend
                    appendRecommendData();
                }
            }

        }.execute();
    }

    /**
     * The downloaded header is shown only when row 0 is a DownLoadedAlbum, that is, when at least
     * one album is downloaded. A list holding only recommendations hides it. Showing the header
     * also refreshes the storage text.
     */
    public void updateloadByCount() {
        if (canUpdateUi()) {
            if (mAdapter.getCount() > 0 && mAdapter.getItem(0) instanceof DownLoadedAlbum) {
                mDownloadedHeader.setVisibility(View.VISIBLE);
                refreshSpaceSize();
            } else {
                mDownloadedHeader.setVisibility(View.GONE);
            }

        }
    }

    private void appendRecommendData() {
        // The cached path appends the section title and cached albums immediately, with no
        // request.
        if (!mRecommendData.isEmpty()) {
            onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
            mAdapter.getListData().add("推荐下载");
            mAdapter.getListData().addAll(mRecommendData);
            mAdapter.notifyDataSetChanged();
        } else {
            Map<String, String> params = new HashMap<String, String>();
            params.put(DTransferConstants.CALC_DIMENSION, 1 + "");
            CommonRequest.getRecommendDownloadList(params, new IDataCallBack<RecommendDownload>() {
                @Override
                public void onSuccess(RecommendDownload object) {
                    if (canUpdateUi()) {
                        // OK is set first; an empty response then downgrades to NOCONTENT only
                        // when the adapter has no rows at all.
                        onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
                        // An empty response leaves mRecommendData empty, so the next updateData
                        // will request again.
                        if (object == null || object.getAlbums() == null || object.getAlbums().isEmpty()) {
                            if (mAdapter.getCount() <= 0) {
                                onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
                            }
                        } else {
                            mRecommendData = object.getAlbums();
                            mAdapter.getListData().add("推荐下载");
                            mAdapter.getListData().addAll(mRecommendData);
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                }

                @Override
                public void onError(int code, String message) {
                    if (canUpdateUi()) {
                        // Errors are not cached either: the page shows NOCONTENT only when nothing
                        // is downloaded, and the next reload retries the request.
                        if (mAdapter.getCount() <= 0) {
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
                        } else {
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
                        }
                    }
                }
            });
        }

    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_list_no_title;
    }
}
