/*
 * Shows the download tasks that are not yet finished and lets the user pause, resume, start or
 * clear them, with a bar showing how much storage the download directory takes. Each onResume
 * takes the current Downloader, registers mDownloadCallback and reloads the task list on a
 * background task; onPause unregisters that same callback. Callback events either reload the whole
 * list through updateData or, for progress, patch only the on-screen row of the matching track.
 * The header buttons and the storage bar are recomputed from the downloader's unfinished task
 * count after every reload.
 */
package com.ximalaya.ting.android.htc.fragment.download;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.download.Request;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.adapter.download.DownloadingTrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.FileSizeUtil;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is both the row click listener and the click listener for the three header buttons,
 * which onClick tells apart by view id.
 */
public class DownloadingFragment extends BaseFragment2 implements AdapterView.OnItemClickListener, View.OnClickListener {
    private ListView mListView;
    private View mNoContentView;
    private DownloadingTrackAdapter mAdapter;
    /**
     * Shared with the adapter and refilled in place, so the adapter only shows changes after
     * notifyDataSetChanged.
     */
    private List<Track> mDownloadingTrackList = new ArrayList<Track>();
    /**
     * Set in onResume; updataProgress, updateListViewHeader, onComplete and the batch pause button
     * use this field, while the other methods fetch Downloader.getCurrentInstance() again.
     */
    private Downloader downloader;
    protected List<Request> map;
    private ImageView back_img;
    private TextView title;
    private ProgressBar progress_load;
    private TextView progress_tv;
    private SharedPreferencesUtil sp;
    private String path;
    private TextView batch_pause;
    private TextView batch_resume;
    private View clear_all;
    private View listHeader;
    /**
     * Holds the unfinished task count; updataProgress and updateListViewHeader both overwrite it.
     */
    private int size;

    public DownloadingFragment() {
        super(true, null);
    }

    @Override
    protected View getLoadingView() {
        return null;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }

    @Override
    protected View getNoContentView() {
        // Kept in a field so that updateData can show it when no tasks remain and hide it
        // otherwise.
        mNoContentView = View.inflate(getActivity(), R.layout.view_no_content, null);
        ((TextView) mNoContentView.findViewById(R.id.textView1)).setText(R.string.no_downloading_sound);

        return mNoContentView;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        // 初始化导航栏
        sp = SharedPreferencesUtil.getInstance(getActivity());
        title = (TextView) findViewById(R.id.title_tv);
        title.setText("正在下载");
        back_img = (ImageView) findViewById(R.id.back_btn);
        back_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // 指定进度条的最大值为100
        progress_load = (ProgressBar) findViewById(R.id.load_progress);
        // With a maximum of 100, the values updataProgress passes to setProgress are percentages.
        progress_load.setMax(100);
        progress_tv = (TextView) findViewById(R.id.progress_tv);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setDividerHeight(1);
        // The header is added to the list, so ListView positions run one ahead of indexes in
        // mDownloadingTrackList, and onItemClick and getItemView must subtract the header count.
        listHeader = LayoutInflater.from(getActivity()).inflate(R.layout.view_download_head,
                null, false);

        batch_pause = (TextView) listHeader.findViewById(R.id.batch_pause);
        batch_resume = (TextView) listHeader.findViewById(R.id.batch_resume);
        clear_all = listHeader.findViewById(R.id.clear_all);
        // INVISIBLE keeps the button's space in the header, whereas the batch buttons switch to
        // GONE.
        clear_all.setVisibility(View.INVISIBLE);
        batch_pause.setOnClickListener(this);
        batch_resume.setOnClickListener(this);
        clear_all.setOnClickListener(this);
        mListView.addHeaderView(listHeader);

        mAdapter = new DownloadingTrackAdapter(getActivity(), mDownloadingTrackList);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);


    }

    @Override
    protected void loadData() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // 如果下载器存在，注册监听并刷新列表
        downloader = Downloader.getCurrentInstance();
        // With no downloader the callback is not registered and the list is not reloaded, yet the
        // storage bar and header are still refreshed below.
        if (downloader != null) {
            downloader.addDownLoadListener(mDownloadCallback);
            updateData();

        }
        updataProgress();
        updateListViewHeader();

    }

    private void updataProgress() {
        size = downloader.getUnfinishedTasks().size();
        int storePosition = sp.getInt(ALiPrefConstants.STORE_POSITION_SETTING, 0);
        // If the saved index does not fit the current volume list, for example index 1 with only
        // one volume, the first volume is used instead.
        try
        {
            path = StorageUtils.getVoldFilePaths().get(storePosition);
        } catch (Exception e)
        {
            path = StorageUtils.getVoldFilePaths().get(0);
        }
        // The path chosen above is compared by content with the system and card paths. When
        // neither matches, the text and the bar keep their previous values.
        if (path.equals(FileSizeUtil.getSysPath())) {
            progress_tv.setText("已占用" + StringUtil.getFriendlyFileSize(FileUtil.sizeOfDownloadDirectory(getActivity())) + ",可用" + StringUtil.getFriendlyFileSize(FileSizeUtil.getAvailableInternalMemorySize()));
            // The percentage uses long math so 100 times the byte count does not overflow; 500 MB
            // used of 16 GB total gives 52428800000 / 17179869184 = 3 after integer division.
            progress_load.setProgress((int) (100L * FileUtil.sizeOfDownloadDirectory(getActivity()) / FileSizeUtil.getTotalInternalMemorySize()));
        } else if (path.equals(FileSizeUtil.getSdCardPath())) {
            progress_tv.setText("已占用" + StringUtil.getFriendlyFileSize(FileUtil.sizeOfDownloadDirectory(getActivity())) + ",可用" + StringUtil.getFriendlyFileSize(FileSizeUtil.getAvailableExternalMemorySize()));
            progress_load.setProgress((int) (100L * FileUtil.sizeOfDownloadDirectory(getActivity()) / FileSizeUtil.getTotalExternalMemorySize()));
        }

    }

    /**
     * Hides the whole header, buttons included, when no task is left; otherwise it shows the
     * header and recomputes each button.
     */
    public void updateListViewHeader() {

        size = downloader.getUnfinishedTasks().size();
        if (size == 0) {
            listHeader.setVisibility(View.GONE);

        } else {
            listHeader.setVisibility(View.VISIBLE);
            updateControlView();
        }

    }

    /**
     * Batch pause shows only while hasDownloadingTask reports an active download.
     */
    private void updateBatchPauseButton() {
        if (getActivity() == null || batch_pause == null) {
            return;
        }
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader == null) {
            return;
        }

        if (downloader.hasDownloadingTask()) {
            batch_pause.setVisibility(View.VISIBLE);

        } else {
            batch_pause.setVisibility(View.GONE);

        }
    }

    private void updateBatchResumeButton() {
        if (getActivity() == null || batch_resume == null) {
            return;
        }
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader == null) {
            return;
        }
        // Resume shows only when tasks remain and none is downloading, the reverse of the pause
        // condition, so for a given downloader state the two buttons do not show together.
        if (downloader.getUnfinishedTasks().size() > 0 && !downloader.hasDownloadingTask()) {
            batch_resume.setVisibility(View.VISIBLE);

        } else {
            batch_resume.setVisibility(View.GONE);

        }
    }

    private void updateClearAllButton() {
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader == null) {
            return;
        }
        if (downloader.getUnfinishedTasks().size() > 0) {
            clear_all.setVisibility(View.VISIBLE);

        } else {
            clear_all.setVisibility(View.INVISIBLE);

        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The same callback object registered in onResume is removed, so no events reach this
        // fragment while it is paused.
        Downloader downloader = Downloader.getCurrentInstance();
        if (downloader != null) {
            downloader.removeDownLoadListener(mDownloadCallback);
        }
    }

    public void updateData() {

        // Reads the unfinished requests off the UI thread and maps each Request to its Track;
        // onPostExecute then replaces the list contents on the UI thread.
        new MyAsyncTask<Void, Void, List<Track>>() {

            @Override
            protected List<Track> doInBackground(Void... params) {
                Downloader downloader = Downloader.getCurrentInstance();
                List<Track> list = new ArrayList<Track>();
                if (downloader != null) {
                    List<Request> requests = downloader.getUnfinishedTasks();
                    for (Request r : requests) {
                        list.add(r.getTrack());
                    }
                }

                return list;
            }

            @Override
            protected void onPostExecute(List<Track> result) {
                super.onPostExecute(result);
                // A null or empty result empties the list and shows the no-content view instead of
                // the rows.
                if (result == null || result.size() == 0) {
                    mDownloadingTrackList.clear();
                    mAdapter.notifyDataSetChanged();
                    mNoContentView.setVisibility(View.VISIBLE);
                } else {
                    mDownloadingTrackList.clear();
                    mDownloadingTrackList.addAll(result);
                    mAdapter.notifyDataSetChanged();
                    mNoContentView.setVisibility(View.GONE);
                }

                // The storage bar and header are refreshed after each reload, so every
                // onUpdateTrack event also keeps the batch buttons current.
                updataProgress();
                updateListViewHeader();
            }
        }.execute();
    }

    /**
     * onUpdateTrack reloads the full list, onDownloadProgress patches one visible row, and
     * onComplete refreshes storage and empties the list once nothing is left; error, delete, start
     * and cancel events are ignored.
     */
    private IDataCallback mDownloadCallback = new IDataCallback() {

        @Override
        public void onUpdateTrack(Track track) {
            updateData();
        }

        @Override
        public void onDownloadProgress(Track track) {
            // Progress events are applied only while canUpdateUi() is true.
            if (canUpdateUi()) {
                Downloader downloader = Downloader.getCurrentInstance();
                if (downloader == null || track == null) {
                    return;
                }
                updateDownloadingView(track.getDataId(), track.getDownloadedSize(), track.getDownloadSize());
            }

        }

        @Override
        public void onError(Track track) {
        }

        @Override
        public void onDelete() {
        }

        @Override
        public void onComplete(Track track) {
            updataProgress();
            // When the last task finishes, the header is hidden and a no-tasks message replaces
            // the storage text; otherwise the adapter is notified without reloading the list.
            if (downloader.getUnfinishedTasks().size() == 0) {
                listHeader.setVisibility(View.GONE);
                progress_tv.setText("亲~ 你暂时没有下载任务哦");
                mDownloadingTrackList.clear();
            }
            mAdapter.notifyDataSetChanged();
        }

        @Override
        public void onStartNewTask(Track track) {
        }

        @Override
        public void onCancel(Track track) {
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tap is handled only when OneClickHelper accepts it for this view.
        if (OneClickHelper.getInstance().onClick(view)) {
            // 调整position来判断点击的数据项
            position = position - mListView.getHeaderViewsCount();
            // With one header, tapping the first row gives position 1, which maps to index 0;
            // tapping the header gives -1, and the method returns.
            if (mDownloadingTrackList.size() == 0 || position < 0 || position >= mDownloadingTrackList.size()) {
                return;
            }
            Track t = mDownloadingTrackList.get(position);
            // A status outside 0 to 3 leaves the track unchanged.
            if (t.getDownloadStatus() == 1) {
                    DownloadTools.pause(t); // 暂停下载
            } else if (t.getDownloadStatus() == 2) {
                //暂停
                DownloadTools.resume(t); //继续下载
            } else if (t.getDownloadStatus() == 0) {
                // 开始
                DownloadTools.start(t);
            } else if (t.getDownloadStatus() == 3) {
                DownloadTools.resume(t); //继续下载
            }
        }
    }

    /**
     * Looks up trackId in the list and returns its data index, or -1; the search starts at the
     * first visible ListView position minus one for the header, so only rows at or below the
     * screen top are found.
     */
    private int getItemViewPostion(long trackId) {
        if (mListView != null && mDownloadingTrackList != null && mDownloadingTrackList.size() > 0) {
            int p = mListView.getFirstVisiblePosition() - 1;
            for (int i = p; i < mDownloadingTrackList.size(); i++) {
                // When the header is the first visible item, p is -1, and this skips that index so
                // the search starts at 0.
                if (i < 0) continue;
                if (trackId == mDownloadingTrackList.get(i).getDataId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    private View getItemView(long trackId) {
        View view = null;
        int wantedPosition = getItemViewPostion(trackId);
        if (wantedPosition >= 0) {
            // When the header is on screen the first visible position is 0, so firstPosition is -1
            // and data index 0 becomes child 1, because child 0 is the header.
            int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();

            int wantedChild = wantedPosition - firstPosition;
            // Say, first visible position is 8, you want position 10, wantedChild will now be 2
            // So that means your view is child #2 in the ViewGroup:
            if (wantedChild < 0 || wantedChild >= mListView.getChildCount()) {
                return null;
            }
            view = mListView.getChildAt(wantedChild);
        }
        return view;
    }

    /**
     * Writes straight into the row's views without notifying the adapter, so only the progress
     * widgets of that one row change.
     */
    private synchronized void updateDownloadingView(long trackId, long progress, long fileSize) {
        View view = getItemView(trackId);
        if (view == null) {
            return;
        }
        // Both sizes must be positive, which keeps fileSize from being a zero divisor; 3 MB
        // downloaded of 12 MB sets the row bar to 25.
        if (fileSize > 0 && progress > 0) {
            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.progress);
            TextView tvDownloadSize = (TextView) view.findViewById(R.id.download_size);

            TextView status = (TextView) view.findViewById(R.id.pause_txt);
            progressBar.setVisibility(View.VISIBLE);

            // progress * 100 is computed in long before the cast, so large byte counts do not
            // overflow.
            progressBar.setProgress((int) ((progress * 100) / fileSize));
            tvDownloadSize.setVisibility(View.VISIBLE);
            tvDownloadSize.setText(StringUtil.toMBFormatString(progress) + "M/" + StringUtil.toMBFormatString(fileSize) + "M");
            status.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_downloading;
    }

    private void updateControlView() {
        updateBatchPauseButton();
        updateBatchResumeButton();
        updateClearAllButton();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.batch_pause:
                // The buttons are recomputed right away instead of waiting for a downloader
                // callback.
                downloader.pauseAllDownload(true);
                updateBatchPauseButton();
                updateBatchResumeButton();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.batch_resume:
                // Resuming goes through DownloadTools rather than the downloader field, and the
                // button states are refreshed right after.
                DownloadTools.resumeAll();
                updateBatchPauseButton();
                updateBatchResumeButton();
                mAdapter.notifyDataSetChanged();
                break;
            case R.id.clear_all:
                // Clearing happens only after the user confirms in the dialog; cancelling it
                // changes nothing.
                new DialogBuilder(getActivity()).setMessage("确定清空所有正在下载的任务？").setOkBtn(new DialogBuilder.DialogCallback() {
                    @Override
                    public void onExecute() {
                        Downloader downloader = Downloader.getCurrentInstance();
                        if (downloader != null) {
                            downloader.removeAllDownloadingTask(null);
                            mDownloadingTrackList.clear();
                            mAdapter.notifyDataSetChanged();
                        }
                        // The header is hidden and the no-tasks message shown even when no
                        // downloader exists.
                        listHeader.setVisibility(View.GONE);
                        progress_tv.setText("亲~ 你暂时没有下载任务哦");

                    }
                }).showConfirm();
        }
    }

}
