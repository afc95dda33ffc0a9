/*
 * Shows the tracks behind one banner entry as a single list that plays from the tapped row.
 * newInstance stores the banner id, content type and title as string arguments, and initUi reads
 * them back. loadData sends them as request parameters and, on success, replaces the whole adapter
 * contents after the page animation. Pull-to-refresh and load-more both rerun the same full
 * request. mIsLoading is set while a request is in flight, so overlapping calls are dropped.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.TrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.banner.BannersContentList;
import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页Banner中的专辑点击 Banner内容为声音
 * 
 */
public class FocusTrackListFragment extends BaseListFragment2
{
    private RefreshLoadMoreListView mListView;
    private TrackAdapter mAdapter;
    private String mFocusId;
    private String mFocusContentType;
    private String mFocusTitle;
    /**
     * Set when a request starts and cleared by both the success and the failure path.
     */
    private boolean mIsLoading = false;

    public FocusTrackListFragment()
    {
        super(true, null);
    }

    public FocusTrackListFragment(boolean canSlided,
            SlideView.IOnFinishListener onFinishClosedListener)
    {
        super(canSlided, onFinishClosedListener);
    }
    
    public static FocusTrackListFragment newInstance(int contentType, long focusId, String focusTitle)
    {
        Bundle bundle = new Bundle();
        // Numbers go in as decimal strings because the request parameter map holds only strings; a
        // focusId of 42 becomes "42".
        bundle.putString("focus_id", "" + focusId);
        bundle.putString("focus_content_type", "" + contentType);
        bundle.putString("focus_title", focusTitle);
        FocusTrackListFragment fra = new FocusTrackListFragment();
        fra.setArguments(bundle);
        return fra;
    }

    @Override
    protected void initUi(Bundle savedInstanceState)
    {
        Bundle args = getArguments();
        if(args != null) {
            mFocusTitle = args.getString("focus_title");
            mFocusContentType = args.getString("focus_content_type");
            mFocusId = args.getString("focus_id");
        }

        findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
        // A null or empty title falls back to a fixed label.
        setTitle(TextUtils.isEmpty(mFocusTitle) ? "专辑" : mFocusTitle);

        mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
        // Bottom padding equal to the bottom bar's height, together with clipToPadding off, lets
        // the last rows scroll clear of the bar while the list still draws behind it.
        mListView.getRefreshableView().setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
        mListView.getRefreshableView().setClipToPadding(false);

        mAdapter = new TrackAdapter(getActivity(), new ArrayList<Track>(), this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnRefreshLoadMoreListener(this);
    }

    @Override
    protected void loadData()
    {
        // Stops a refresh or load-more from starting a second request while one is pending.
        if(mIsLoading) return;
        mIsLoading = true;

        Map<String, String> params = new HashMap<String, String>();
        params.put("banner_id", mFocusId);
        params.put(DTransferConstants.BANNER_CONTENT_TYPE, mFocusContentType);
        CommonRequest.getBannersContentList(params, new IDataCallBack<BannersContentList>() {
            @Override
            public void onSuccess(final BannersContentList object) {
                mIsLoading = false;
                if(object == null) {
                    // Views are touched only while the fragment can still update its UI; a null
                    // reply otherwise only clears the loading flag.
                    if(canUpdateUi()) {
                        onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
                        mListView.onRefreshComplete();
                    }
                } else {
                    onLoadSuccess(object.getTrackList());
                }
            }

            @Override
            public void onError(int code, String message) {
                onLoadFailure();
            }
        });
    }

    private void onLoadSuccess(final List<Track> tracks)
    {
        if (canUpdateUi())
        {
            // Filling the list waits until the page's animation has finished.
            doAfterAnimation(new IHandleOk() {
                @Override
                public void onReady() {
                    onPageLoadingCompleted(LoadCompleteType.OK);
                    // Each load replaces the contents rather than appending, so a load-more fetch
                    // does not duplicate rows.
                    mAdapter.clear();
                    if (tracks != null && !tracks.isEmpty())
                    {
                        mAdapter.getListData().addAll(tracks);
                        mAdapter.notifyDataSetChanged();
                        mListView.onRefreshComplete(false);
                    } else
                    {
                        onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
                        mListView.onRefreshComplete();
                    }
                }
            });

        }
    }

    private void onLoadFailure()
    {
        mIsLoading = false;
        if (canUpdateUi())
        {
            showToastShort(R.string.net_error);
            // A failed request keeps whatever rows were already shown and only ends the refresh
            // indicator.
            mListView.onRefreshComplete(true);
        }
    }

    @Override
    public void onRefresh()
    {
        loadData();
    }

    @Override
    public void onMore()
    {
        // The request carries no page parameter, so loading more fetches the same list again and
        // replaces it.
        loadData();
    }

    @Override
    protected void getListData(int pageId, Map<String, Object> map)
    {

    }

    @Override
    public int getContainerLayoutId()
    {
        return R.layout.fra_list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(OneClickHelper.getInstance().onClick(view)) {
            // Row positions include header views; with one header, position 3 maps to adapter
            // index 2.
            int listPos = position - mListView.getRefreshableView().getHeaderViewsCount();
            // Same as listPos < getCount(), so only real track rows start playback, with the whole
            // list queued from that index.
            if(listPos >= 0 && listPos + 1 <= mAdapter.getCount()) {
                PlayTools.playList(getActivity(), mAdapter.getListData(), listPos);
            }
        }
    }

    @Override
    public void onClick(View v) {

    }

}
