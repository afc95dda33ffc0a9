/*
 * Shows a ranking screen: a list whose header is an auto-rotating banner pager, followed by a
 * section title row and the rank entries fetched from the server. loadData starts two independent
 * requests, one for banners and one for ranks, and each callback checks canUpdateUi before
 * touching views because it may return after the view is gone. Only the rank callback sets the
 * page loading state; the banner callback just fills or hides the header. The rotation task is
 * posted and removed through the pager's message queue by swapFocusImages, stopSwapFocusImages and
 * the task itself, with onResume and onPause starting and stopping it. Tapping a rank opens
 * RankDetailFragment with that rank's key, title and content type.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.SerialInfo;
import com.ximalaya.ting.android.framework.util.ViewUtil;
import com.ximalaya.ting.android.framework.view.FixedSpeedScroller;
import com.ximalaya.ting.android.framework.view.ViewPagerInScroll;
import com.ximalaya.ting.android.framework.view.pageindicator.CirclePageIndicator;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.FocusImageAdapter;
import com.ximalaya.ting.android.htc.adapter.rank.RankAdapter;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.banner.Banner;
import com.ximalaya.ting.android.opensdk.model.banner.RankBannerList;
import com.ximalaya.ting.android.opensdk.model.ranks.Rank;
import com.ximalaya.ting.android.opensdk.model.ranks.RankList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RankFragment extends BaseFragment2 {
    /**
     * Delay in milliseconds between automatic banner page changes, so 5000 gives a new page every
     * five seconds.
     */
    private static final int SWAP_FOCUS_INTERNAL = 5000;
    private boolean mIsLoadedData = false;
    private RefreshLoadMoreListView mListView;
    private RankAdapter mAdapter;
    private View mFocusImagesHeader;
    private ViewPagerInScroll mFocusViewPager;
    private FocusImageAdapter mFocusImagesAdapter;
    private CirclePageIndicator mFocusImagesPagerIndicator;
    /**
     * Moves the pager forward one page with animation and then re-posts itself, so rotation
     * continues until the task is removed from the pager's queue. With one page or no adapter it
     * does nothing and does not reschedule, which ends the loop.
     */
    private Runnable mSwapFocusImagesTask = new Runnable() {
        @Override
        public void run() {
            if (mFocusViewPager != null && mFocusImagesAdapter != null && mFocusImagesAdapter.getCount() > 1) {
                // Wraps to the start after the last page: with a count of 3 and current item 2, (2
                // + 1) % 3 gives 0.
                int currentItem = (mFocusViewPager.getCurrentItem() + 1)
                        % mFocusImagesAdapter.getCount();
                mFocusViewPager.setCurrentItem(currentItem, true);
                mFocusViewPager.postDelayed(mSwapFocusImagesTask, SWAP_FOCUS_INTERNAL);
            }
        }
    };

    @Override
    protected void initUi(Bundle savedInstanceState) {
        mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);

        // Pull-to-refresh is turned off, so the list only holds what the single load in loadData
        // brings.
        mListView.setMode(PullToRefreshBase.Mode.DISABLED);
        mFocusImagesHeader = View.inflate(getActivity(), R.layout.view_focus_image, null);
        mFocusViewPager = (ViewPagerInScroll) mFocusImagesHeader.findViewById(R.id.pager);
        mFocusImagesPagerIndicator = (CirclePageIndicator) mFocusImagesHeader
                .findViewById(R.id.indicator_dot);
        // The banner view becomes a list header, which shifts every list position by the header
        // count; the click handler subtracts that count.
        mListView.getRefreshableView().addHeaderView(mFocusImagesHeader);
        mFocusViewPager.setDisallowInterceptTouchEventView((ViewGroup) mFocusViewPager.getParent());

        FixedSpeedScroller scroller = new FixedSpeedScroller(getActivity(), new DecelerateInterpolator());
        ViewUtil.setViewPagerScroller(mFocusViewPager, scroller);

        // The adapter starts empty and holds plain Objects: a String title row and Rank items,
        // which is why clicks check the item type.
        mAdapter = new RankAdapter(getActivity(), new ArrayList<Object>());
        mListView.setAdapter(mAdapter);
        initListener();
    }

    @Override
    protected void loadData() {
        // Shows the loading state first; the rank callback later replaces it with OK, NOCONTENT or
        // NETWOEKERROR.
        onPageLoadingCompleted(BaseFragment.LoadCompleteType.LOADING);
        loadRankFocusImg();
        loadRankData();
    }

    private void loadRankData() {
        Map<String, String> map = new HashMap<>();
        map.put(DTransferConstants.RANK_TYPE, "1");
        CommonRequest.getRankList(map, new IDataCallBack<RankList>() {

            @Override
            public void onSuccess(RankList object) {
                if (canUpdateUi()) {
                    if (object != null && object.getRankList() != null
                            && !object.getRankList().isEmpty()) {
                        // Removal goes through the iterator, because removing from the list inside
                        // a for-each loop would throw ConcurrentModificationException. If every
                        // rank is removed, the list still gets the title row and the OK state.
                        Iterator<Rank> iterator = object.getRankList().iterator();
                        while (iterator.hasNext()) {
                            Rank next = iterator.next();
                            if (RankDetailFragment.TYPE_ANCHOR.equals(next.getRankContentType())) {
                                iterator.remove();
                            }
                        }

                        // The title row and ranks are appended to whatever the adapter already
                        // holds, so a second call to loadRankData would add a second title and
                        // duplicate entries.
                        mAdapter.getListData().add("节目榜单");
                        mAdapter.getListData().addAll(object.getRankList());
                        mAdapter.notifyDataSetChanged();
                        onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);

                    } else {
                        onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (canUpdateUi()) {
                    onPageLoadingCompleted(BaseFragment.LoadCompleteType.NETWOEKERROR);
                }
            }

        });
    }

    /**
     * 加载获取排行榜焦点图
     */
    private void loadRankFocusImg() {
        Map<String, String> map = new HashMap<>();
        map.put(DTransferConstants.IMAGE_SCALE, HTCConstants.FOCUS_SCALE + "");
        map.put(DTransferConstants.CHANNEL, ToolUtil.getChannel(getActivity().getApplicationContext()));
        map.put(DTransferConstants.APP_VERSION, SerialInfo.getVersionName(getActivity()));
        CommonRequest.getRankBannerList(map, new IDataCallBack<RankBannerList>() {

            @Override
            public void onSuccess(RankBannerList data) {
                if (canUpdateUi()) {
                    if (data != null && data.getBannerList() != null
                            && data.getBannerList().size() > 0) {
                        int screenWidth = BaseUtil.getScreenWidth(getActivity());
                        // The header height is fixed at 0.46875 of the screen width: 1080 px gives
                        // 506.25, truncated to 506. It is set before filtering, so it applies even
                        // if the header is hidden right after.
                        int imageHeight = (int) (screenWidth * 0.46875f);
                        AbsListView.LayoutParams lParams = new AbsListView.LayoutParams(screenWidth, imageHeight);
                        mFocusImagesHeader.setLayoutParams(lParams);

                        List<Banner> banners = FocusImageAdapter.filterUserImages(data.getBannerList());

                        // The filter can leave nothing even when the server returned banners; in
                        // that case the header is hidden as if none came back.
                        if (banners.isEmpty()) {
                            mFocusImagesHeader.setVisibility(View.GONE);
                        } else {
                            mFocusImagesAdapter = new FocusImageAdapter(RankFragment.this, banners,
                                    FocusImageAdapter.TYPE_RANK);
                            mFocusImagesAdapter.setCycleScrollFlag(true);
                            // Both flags are set before setAdapter so the pager sees them from its
                            // first layout.
                            mFocusImagesAdapter.setOnlyOnePageFlag(banners.size() == 1);
                            mFocusViewPager.setAdapter(mFocusImagesAdapter);
                            mFocusImagesPagerIndicator.setViewPager(mFocusViewPager);
                            // The indicator is given the banner count directly rather than reading
                            // it from the pager's adapter.
                            mFocusImagesPagerIndicator.setPagerRealCount(banners.size());
                            // Starts rotation here because onResume may already have run before
                            // the banners arrived, when there was no adapter to rotate.
                            swapFocusImages();
                        }

                    } else {
                        mFocusImagesHeader.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onError(int code, String message) {
                if (canUpdateUi()) {
                    // A banner failure only hides the header; the page state is left to the rank
                    // request.
                    mFocusImagesHeader.setVisibility(View.GONE);
                }
            }
        });
    }


    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_list_no_title;
    }

    private void initListener() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (OneClickHelper.getInstance().onClick(view)) {
                    // The statistics event is logged before the position check, so taps on the
                    // header or the title row are counted too.
                    ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_RANKING_LIST);
                    // With one header, list position 1 maps to adapter index 0, the title String,
                    // which the type check skips; position 2 maps to the first Rank.
                    position -= mListView.getRefreshableView()
                            .getHeaderViewsCount();
                    // Negative values come from taps on the header, and values at or beyond the
                    // count come from rows past the adapter data.
                    if (position >= 0 && position < mAdapter.getCount()) {
                        Object item = mAdapter.getItem(position);
                        if (item != null && item instanceof Rank) {

                            Rank rank = (Rank) item;
                            Bundle bundle = new Bundle();
                            // The rank's fields are passed to the detail screen as bundle
                            // arguments under the keys key, title and type.
                            bundle.putString("key", rank.getRankKey());
                            bundle.putString("title", rank.getRankTitle());
                            bundle.putString("type", rank.getRankContentType());
                            startFragment(RankDetailFragment.class, bundle);
                        }
                    }
                }
            }
        });

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mFocusImagesAdapter != null) {
            // The banner adapter is destroyed with the view; the rotation task has already been
            // removed in onPause.
            mFocusImagesAdapter.destory();
        }
    }

    private void swapFocusImages() {
        if (mFocusViewPager != null) {
            // Any pending task is removed before posting, so repeated calls keep a single timer
            // instead of stacking several.
            mFocusViewPager.removeCallbacks(mSwapFocusImagesTask);
            mFocusViewPager.postDelayed(mSwapFocusImagesTask, SWAP_FOCUS_INTERNAL);
        }
    }

    private void stopSwapFocusImages() {
        if (mFocusViewPager != null) {
            mFocusViewPager.removeCallbacks(mSwapFocusImagesTask);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarts rotation on return; if banners have not loaded yet, the posted task finds no
        // adapter and stops by itself.
        swapFocusImages();
    }

    @Override
    public void onPause() {
        // Rotation stops before the superclass pause handling, so no page change is left queued
        // while the screen is paused.
        stopSwapFocusImages();
        super.onPause();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The event is logged only when the page becomes visible, not when it is hidden.
        if (isVisibleToUser) {
            ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_RANKING);
        }

    }

}
