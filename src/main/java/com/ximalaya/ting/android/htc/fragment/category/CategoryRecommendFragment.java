/*
 * Shows one category's recommended content as a list with three parts: a header carousel of banner
 * images, rows of album groups, and a footer grid of the category's other tags. initUi must run
 * before loadData, because it builds the list, the header, the footer and the adapter that
 * loadData's callbacks fill. loadData requests the banners and the hot aggregation groups once and
 * caches the replies in mBannerData and mData, so later calls rebuild the views from the cache
 * instead of fetching again. The carousel state (mFocusImages, mFocusIndex, isFakeData) is shared
 * by the auto-swap runnable, the page listener and updateFocusImageBar, and onResume and onPause
 * start and stop the swap loop. Tapping an album row opens AlbumFragment, and tapping a tag asks
 * the parent CategoryContentFragment to switch tabs.
 */
package com.ximalaya.ting.android.htc.fragment.category;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.SerialInfo;
import com.ximalaya.ting.android.framework.view.FixedSpeedScroller;
import com.ximalaya.ting.android.framework.view.MyGridView;
import com.ximalaya.ting.android.framework.view.ViewPagerInScroll;
import com.ximalaya.ting.android.framework.view.pageindicator.CirclePageIndicator;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.FocusImageAdapter;
import com.ximalaya.ting.android.htc.adapter.category.CategoryRecommendAdapter;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.HotAggregation;
import com.ximalaya.ting.android.opensdk.model.album.HotAggregationList;
import com.ximalaya.ting.android.opensdk.model.banner.Banner;
import com.ximalaya.ting.android.opensdk.model.banner.CategoryBannerList;
import com.ximalaya.ting.android.opensdk.model.tag.Tag;
import com.ximalaya.ting.android.opensdk.util.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <h1>分类-推荐 Fragment</h1>
 */
public class CategoryRecommendFragment extends BaseFragment2 {

    private CategoryRecommendAdapter mAdapter;
    private String mCategoryId;
    // 分类里的 tag 列表
    private ArrayList<String> mTags = new ArrayList<String>();
    private LinearLayout mHeaderParent;
    private ListView mListView;
    private PagerAdapter mFocusAdapter;
    private ArrayList<Banner> mFocusImages = new ArrayList<Banner>();
    /**
     * True only after a 2- or 3-item banner list has been doubled, so the indicator shows half the
     * pages; updateFocusImageBar clears it after using it.
     */
    private boolean isFakeData = false;
    /**
     * Pager position as reported by onPageSelected and advanced by the swap runnable; the value 0
     * tells updateFocusImageBar to recentre the pager.
     */
    private int mFocusIndex = 0;
    /**
     * Self-rescheduling loop on mListView's handler: each run first removes any pending copy of
     * itself, so repeated starts collapse into one queued callback, and it keeps going until
     * stopAutoSwapFocusImage removes it.
     */
    private Runnable mAutoSwapRunnable = new Runnable() {
        @Override
        public void run() {
            stopAutoSwapFocusImage();
            if (mFocusPager.getVisibility() == View.VISIBLE
                    && mFocusAdapter.getCount() > 0) {
                // mFocusIndex is pre-incremented. It wraps to 0 when it reaches the adapter
                // count, and 0 makes the next updateFocusImageBar jump back to the centred start
                // position.
                mFocusPager.setCurrentItem(++mFocusIndex);
                if (mFocusIndex >= mFocusAdapter.getCount()) {
                    mFocusIndex = 0;
                }
            }
            // Rescheduled even when the carousel is hidden or empty, so the loop keeps polling
            // until onPause stops it.
            mListView.postDelayed(this, SWAP_TIME_SLICES);
        }
    };
    private ViewPagerInScroll mFocusPager;
    private CirclePageIndicator mFocusIndicator;
    private ImageView mFocusLoading;
    private View mFocusImageRoot;
    /**
     * Cached aggregation reply; together with mIsLoadedData it decides whether loadData fetches or
     * reuses.
     */
    private HotAggregationList mData;
    private View mFooterView;
    private MyGridView mCategoryGrid;
    /**
     * Cached banner reply, shown again by loadData's cached path; null there simply hides the
     * carousel.
     */
    private CategoryBannerList mBannerData;
    private boolean mIsLoadedData = false;

    /**
     * 5 * 1000 ms, so the carousel advances every 5 seconds.
     */
    private static long SWAP_TIME_SLICES = 5 * 1000;

    /**
     * @param categoryId 该界面对应的分类 ID
     * @param tags       该分类下的 tag 列表
     */
    public static CategoryRecommendFragment newInstance(int categoryId,
                                                        List<Tag> tags) {
        CategoryRecommendFragment f = new CategoryRecommendFragment();
        Bundle args = new Bundle();
        // Kept as a string because the request parameters are string maps, for example 3 becomes
        // "3"; null tags produce an empty list.
        args.putString("category_id", "" + categoryId);
        ArrayList<String> tagNames = new ArrayList<String>();
        if (tags != null)
            for (Tag t : tags) {
                tagNames.add(t.getTagName());
            }
        args.putStringArrayList("tags", tagNames);
        f.setArguments(args);
        return f;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        // Only this flag is reset; mData survives a rebuilt view, and a non-null mData still sends
        // loadData down the cached path.
        mIsLoadedData = false;
        Bundle args = getArguments();
        if (args != null) {
            mCategoryId = args.getString("category_id");
            mTags = args.getStringArrayList("tags");
            // A missing tag list becomes empty, and displayCategories then leaves the footer grid
            // hidden.
            if (mTags == null)
                mTags = new ArrayList<String>();
        }

        mListView = (ListView) findViewById(R.id.listview);

        if (getActivity() != null && !getActivity().isFinishing()) {
            // The 70dp bottom padding with clipping turned off lets the last rows scroll into the
            // padding instead of being cut off.
            mListView.setPadding(0, 0, 0, BaseUtil.dp2px(getActivity(), 70));
            mListView.setClipToPadding(false);
        }

        // The header and footer are added before setAdapter, which older ListView versions
        // require.
        initFocusImage();

        mFooterView = LayoutInflater.from(getActivity()).inflate(
                R.layout.view_grid_category_navi, null);
        ((TextView) mFooterView.findViewById(R.id.title_tv)).setText("更多类别");
        // The footer heading and grid stay hidden until displayCategories has tags to show.
        mFooterView.findViewById(R.id.header_grid).setVisibility(View.GONE);
        mCategoryGrid = (MyGridView) mFooterView.findViewById(R.id.gv_category);
        mCategoryGrid.setVisibility(View.GONE);
        mListView.addFooterView(mFooterView);

        mAdapter = new CategoryRecommendAdapter(getActivity(),
                new ArrayList<Object>(), this);
        mListView.setAdapter(mAdapter);
        initListener();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mCategoryGrid != null)
            mCategoryGrid.setOnItemClickListener(null);
    }

    private void initListener() {
        mCategoryGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The click is handled only when OneClickHelper.onClick returns true.
                if (OneClickHelper.getInstance().onClick(view)) {
                    // The tag text is stored as the view tag by CategoryTagAdapter.getView.
                    Object obj = view.getTag();
                    if (!(obj instanceof String))
                        return;
                    String tag = (String) obj;
                    // Outside a CategoryContentFragment parent, tag clicks do nothing.
                    if (getParentFragment() instanceof CategoryContentFragment) {
                        ((CategoryContentFragment) getParentFragment())
                                .changeTagFragment(tag);
                    }
                }

            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (OneClickHelper.getInstance().onClick(view)) {
                    // List positions include the one header, so position 3 maps to adapter index
                    // 2; the footer maps to the adapter count and is rejected.
                    int pos = position - mListView.getHeaderViewsCount();
                    if (pos < 0 || pos >= mAdapter.getCount())
                        return;
                    Object obj = mAdapter.getItem(pos);
                    // Group heading rows are HotAggregation objects and open nothing.
                    if (obj instanceof Album) {
                        Bundle args = new Bundle();
                        // The album is passed to AlbumFragment as a Gson JSON string under the key
                        // "album".
                        args.putString("album", new Gson().toJson(obj));
                        startFragment(AlbumFragment.class, args);
                    }
                }

            }
        });
    }

    private void startAutoSwapFocusImage() {
        // No removal here; if this runs twice, the runnable's own stop call drops the extra copy
        // on its first run.
        mListView.postDelayed(mAutoSwapRunnable, SWAP_TIME_SLICES);
    }

    private void stopAutoSwapFocusImage() {
        if (mListView != null && mAutoSwapRunnable != null) {
            mListView.removeCallbacks(mAutoSwapRunnable);
        }
    }

    private void updateFocusImageBar() {
        Logger.log("updateFocusImageBar mFocusIndex =" + mFocusIndex);
        //更新数据时 隐藏加载中
        mFocusLoading.setVisibility(View.GONE);
        mFocusLoading.setImageBitmap(null);

        // For example, 3 banners doubled to 6 make the indicator show 3 dots; the 6 placeholder
        // copies are not flagged, so they show 6.
        if (isFakeData) {
            mFocusIndicator.setPagerRealCount(mFocusImages.size() / 2);
        } else {
            mFocusIndicator.setPagerRealCount(mFocusImages.size());
        }
        isFakeData = false;

        mFocusAdapter.notifyDataSetChanged();
        // Both callers leave at least one image in mFocusImages, so the modulo below never divides
        // by zero.
        if (mFocusIndex == 0) {
            // 起始位置取中间附近与第一张图片对齐的位置
            mFocusPager.setCurrentItem(Integer.MAX_VALUE / 2
                    - (Integer.MAX_VALUE / 2) % mFocusImages.size());
        } else {
            // A position already set by onPageSelected or by the runnable is restored as it is.
            mFocusPager.setCurrentItem(mFocusIndex);
        }
    }

    private void initFocusImage() {

        mFocusImageRoot = LayoutInflater.from(getActivity()).inflate(
                R.layout.view_focus_image, null);
        mFocusImageRoot.setVisibility(View.GONE);
        mFocusPager = (ViewPagerInScroll) mFocusImageRoot
                .findViewById(R.id.pager);
        mFocusPager.setDisallowInterceptTouchEventView((ViewGroup) mFocusPager.getParent());
        mFocusIndicator = (CirclePageIndicator) mFocusImageRoot
                .findViewById(R.id.indicator_dot);

        mFocusLoading = (ImageView) mFocusImageRoot.findViewById(R.id.viewpager_bg);

        mHeaderParent = new LinearLayout(getActivity());
        mHeaderParent.setPadding(0, 0, 0, BaseUtil.dp2px(getActivity(), 10));
        mHeaderParent.addView(mFocusImageRoot);
        mHeaderParent.setOrientation(LinearLayout.VERTICAL);
        mListView.addHeaderView(mHeaderParent);

        // The layout params exist only because mFocusImageRoot was added to mHeaderParent just
        // above, which gives it LinearLayout params.
        ViewGroup.LayoutParams lp = mFocusImageRoot.getLayoutParams();
        int width = BaseUtil.getScreenWidth(getActivity());
        // The height is 0.46875 of the screen width, for example 1080 px wide gives 506 px tall.
        int height = (int) (width * 0.46875f);
        lp.width = width;
        lp.height = height;
        mFocusImageRoot.setLayoutParams(lp);

        try {
            // 通过反射替换 ViewPager 的滚动器
            Field scrollerField;
            // Reaches the private mScroller of the support ViewPager; if reflection fails, the
            // stack trace is printed and the default scroller stays.
            scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            FixedSpeedScroller scroller = new FixedSpeedScroller(
                    mFocusPager.getContext(), new DecelerateInterpolator());
            scrollerField.set(mFocusPager, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mFocusAdapter = new FocusImageAdapter(this, mFocusImages);
        ((FocusImageAdapter) mFocusAdapter).setCycleScrollFlag(true);
        mFocusPager.setAdapter(mFocusAdapter);
        mFocusIndicator.setViewPager(mFocusPager);

        // Registered on the indicator, which was bound to the pager on the line before, rather
        // than on the pager itself.
        mFocusIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mFocusIndex = position;
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // 先展示一个默认的假数据
        Banner model = new Banner();
        // Six copies of one empty Banner act as a placeholder; with 6 images the start position is
        // 1073741823 - 3 = 1073741820. The root stays GONE until real banners arrive.
        mFocusImages.add(model);
        mFocusImages.add(model);
        mFocusImages.add(model);
        mFocusImages.add(model);
        mFocusImages.add(model);
        mFocusImages.add(model);
        updateFocusImageBar();
    }

    @Override
    protected void loadData() {
        if (!canUpdateUi())
            return;
        // The first load sends both requests in parallel, and only the aggregation reply decides
        // the page's loading state.
        if (mData == null && !mIsLoadedData) {
            loadFocusImg();
            Map<String, String> params = new HashMap<String, String>();
            params.put(DTransferConstants.CATEGORY_ID, mCategoryId);
            CommonRequest.getHotAggregationList(params,
                    new IDataCallBack<HotAggregationList>() {
                        @Override
                        public void onSuccess(HotAggregationList object) {
                            if (canUpdateUi()) {
                                // The reply is cached before mIsLoadedData is set, so later calls
                                // take the cached branch.
                                mData = object;
                                onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
                                mIsLoadedData = true;
                                // 设置数据
                                setDataForView(mData);
                            }
                        }

                        @Override
                        public void onError(int code, String message) {
                            onPageLoadingCompleted(BaseFragment.LoadCompleteType.NETWOEKERROR);
                        }
                    });
        } else {
            // The cached path reports success at once and redraws both the list and the carousel
            // from the stored replies.
            onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
            // 设置数据
            setDataForView(mData);
            displayFocusImg(mBannerData);
        }

    }

    private void loadFocusImg() {

        Map<String, String> params = new HashMap<String, String>();
        // The banner request carries the image scale, channel, app version and category id, and
        // asks only for album content.
        params.put(DTransferConstants.IMAGE_SCALE, HTCConstants.FOCUS_SCALE + "");
        params.put(DTransferConstants.CHANNEL,
                ToolUtil.getChannel(getActivity()
                        .getApplicationContext()));
        params.put(DTransferConstants.APP_VERSION,
                SerialInfo.getVersionName(getActivity()));
        params.put(DTransferConstants.CATEGORY_ID, "" + mCategoryId);
        params.put("content_type", "album");

        CommonRequest.getCategoryBannerList(params,
                new IDataCallBack<CategoryBannerList>() {
                    @Override
                    public void onSuccess(CategoryBannerList object) {
                        if (canUpdateUi()) {
                            mBannerData = object;
                            displayFocusImg(object);
                        }
                    }

                    @Override
                    public void onError(int code, String message) {
                    }
                });
    }

    private void displayFocusImg(CategoryBannerList data) {

        // A missing or empty banner list hides the whole carousel.
        if (data == null || data.getBannerList() == null
                || data.getBannerList().isEmpty()) {
            mFocusImageRoot.setVisibility(View.GONE);
            return;
        }

        List<Banner> list = data.getBannerList();
        if (list != null && list.size() > 0) {
            // filterUserImages may drop entries, and if nothing remains the carousel is hidden as
            // well.
            list = FocusImageAdapter.filterUserImages(list);
            if (list.isEmpty()) {
                mFocusImageRoot.setVisibility(View.GONE);
                return;
            } else {
                mFocusImageRoot.setVisibility(View.VISIBLE);
            }

            // The placeholders or earlier banners are replaced in place, because the adapter holds
            // this same list.
            mFocusImages.clear();
            mFocusImages.addAll(list);

            if (list.size() == 1) {
                ((FocusImageAdapter) mFocusAdapter).setOnlyOnePageFlag(true);
            }

            // For example, [A, B] becomes [A, B, A, B] and [A, B, C] becomes six items, with
            // isFakeData making the indicator count the originals.
            if (list.size() == 2 || list.size() == 3) {
                // 刷新的数据是2或3条数据是出现此假造数据方式
                isFakeData = true;
                mFocusImages.addAll(list);
            }

            // If mFocusIndex is still 0, the pager is recentred on the first real image.
            updateFocusImageBar();
        }
    }

    private void setDataForView(HotAggregationList data) {
        // Flattens the groups, each heading followed by its albums: groups G1 (2 albums), G2
        // (none), G3 (1) give [G1, a, b, G3, c], and groups without albums are dropped.
        List<Object> result = new ArrayList<Object>();
        if (data != null) {
            if (data.getList() != null && !data.getList().isEmpty()) {
                List<HotAggregation> content = data.getList();
                for (int i = 0; i != content.size(); i++) {
                    HotAggregation group = content.get(i);
                    if (group.getAlbums() != null
                            && group.getAlbums().size() > 0) {
                        result.add(group);
                        result.addAll(group.getAlbums());
                    }
                }
            }
        }
        // The adapter's own list is refilled, not replaced, and then the adapter is notified.
        mAdapter.getListData().clear();
        mAdapter.getListData().addAll(result);
        mAdapter.notifyDataSetChanged();

        // The tag footer is refreshed on every data update, whether fetched or cached.
        displayCategories(mTags);
    }

    private void displayCategories(List<String> data) {
        // With no tags, the footer keeps only its hidden heading and grid.
        if (data == null || data.isEmpty()) {
            return;
        }

        mFooterView.findViewById(R.id.btn_more).setVisibility(View.GONE);
        mFooterView.findViewById(R.id.border_top).setVisibility(View.VISIBLE);
        mFooterView.findViewById(R.id.header_grid).setVisibility(View.VISIBLE);
        mCategoryGrid.setVisibility(View.VISIBLE);

        // A fresh adapter is built on each call from a copy of the tags.
        CategoryTagAdapter tagAdapter = new CategoryTagAdapter(data, getActivity());
        mCategoryGrid.setAdapter(tagAdapter);
    }

    /**
     * Copies the tag names and removes the first "推荐" entry, since this page already shows
     * recommendations; List.remove(Object) removes only that first match.
     */
    private static class CategoryTagAdapter extends BaseAdapter {
        private List<String> mDataList = new ArrayList<String>();
        private Context mCtx;

        public CategoryTagAdapter(List<String> dataList, Context ctx) {
            mDataList.clear();
            mDataList.addAll(dataList);
            mDataList.remove("推荐");
            mCtx = ctx;
        }

        @Override
        public int getCount() {
            // mDataList is assigned at declaration, so the null branch is never taken.
            return mDataList == null ? 0 : mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList == null ? null : mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so the grid click handler reads the view tag instead of the
            // id.
            return 0;
        }

        @SuppressLint("ViewHolder")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new row on every call without reusing convertView, which is what the
            // ViewHolder lint suppression covers.
            RelativeLayout view = (RelativeLayout) LayoutInflater.from(mCtx)
                    .inflate(R.layout.item_category_grid, null);
            TextView textView = (TextView) view.findViewById(R.id.title);
            textView.setText(mDataList.get(position));
            // The view tag carries the tag text for the grid's click listener.
            view.setTag(mDataList.get(position));
            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume queues the swap loop again, and the runnable removes duplicates on its first
        // run.
        startAutoSwapFocusImage();
    }

    @Override
    public void onPause() {
        // The loop is stopped before super.onPause so no swap fires while the fragment is paused.
        stopAutoSwapFocusImage();
        super.onPause();
    }

    @Override
    public int getContainerLayoutId() {
        // The container layout must contain R.id.listview, which initUi looks up.
        return R.layout.fra_list_no_title_no_refresh;
    }
}
