/*
 * Shows a scrolling list of recommended album sections, each with three albums, below a header
 * carousel of focus banners and above a footer with a more-categories entry and a logo. On first
 * load, recommendations and banners are read from bundled asset JSON on a background task and
 * shown. Fresh copies are then requested from the network, and each successful reply replaces what
 * is shown. mData and mBanners hold the latest data; once it has loaded, a repeat loadData redraws
 * from them. The carousel advances every five seconds between onResume and onPause.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.SerialInfo;
import com.ximalaya.ting.android.framework.util.ViewUtil;
import com.ximalaya.ting.android.framework.view.FixedSpeedScroller;
import com.ximalaya.ting.android.framework.view.ViewPagerInScroll;
import com.ximalaya.ting.android.framework.view.pageindicator.CirclePageIndicator;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.FocusImageAdapter;
import com.ximalaya.ting.android.htc.adapter.RecommendItemHolder;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.fragment.category.CategoryContentFragment;
import com.ximalaya.ting.android.htc.model.RecommendModel;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.HumanRecommendAlbum;
import com.ximalaya.ting.android.opensdk.model.album.HumanRecommendAlbumList;
import com.ximalaya.ting.android.opensdk.model.banner.Banner;
import com.ximalaya.ting.android.opensdk.model.banner.DiscoveryBannerList;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Serves as the click listener for the footer's more-categories entry and for every row's more
 * button; onClick tells them apart by view id.
 */
public class RecommendFragment extends BaseFragment2 implements View.OnClickListener {
	
	/**
	 * Returns a fresh fragment each call; the receiver itself is not used.
	 */
	public RecommendFragment getRecommendFragment() {
		return new RecommendFragment();
	}
	
	
	private ListView mListView;
	private LinearLayout mHeaderView;
	private LinearLayout mFooterView;

	private View mMoreCategoryLayout;
	private View mLogoLayout;
	private LayoutInflater mInflater;
	
	private RecommendSectionAdapter mAdapter;
	/**
	 * Sections the adapter reads; set first from the asset file, then from each successful network
	 * reply.
	 */
	private HumanRecommendAlbumList mData;
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		mInflater = LayoutInflater.from(getActivity());
		
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setDividerHeight(BaseUtil.dp2px(getActivity(), 10));
		mHeaderView = new LinearLayout(getActivity());
		mHeaderView.setOrientation(LinearLayout.VERTICAL);
		// Runs after mListView is found because initFocusImage inflates with the list as parent,
		// which gives the banner root the layout params it then resizes.
		initFocusImage(mInflater);
		
		mListView.addHeaderView(mHeaderView);
		
		mMoreCategoryLayout = mInflater.inflate(R.layout.view_more_category, mListView, false);
		mMoreCategoryLayout.setOnClickListener(this);
		mLogoLayout = mInflater.inflate(R.layout.view_ximalaya_logo, mListView, false);
		
		mFooterView = new LinearLayout(getActivity());
		mFooterView.setOrientation(LinearLayout.VERTICAL);
		mFooterView.addView(mMoreCategoryLayout);
		mFooterView.addView(mLogoLayout);
		
		View spacer = new View(getActivity());
		spacer.setBackgroundResource(R.color.bg_color);
		// The spacer is 10dp, the same as the list divider height set above.
		ViewGroup.LayoutParams spacerParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, BaseUtil.dp2px(getActivity(), 10));
		mFooterView.addView(spacer, spacerParams);
		mListView.addFooterView(mFooterView);
		
		// Header and footer are both added before setAdapter, which older Android list views
		// require.
		mAdapter = new RecommendSectionAdapter();
		mListView.setAdapter(mAdapter);
		
		
		
		// Marks the page loaded at once, so the empty list with its header and footer shows before
		// any data arrives.
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
	}

	@Override
	protected void loadData() {
		if (!canUpdateUi()) {
			return;
		}
		// The loading state shown here is cleared either by onPostExecute or by the replay branch
		// below.
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.LOADING);
		
		
		// The first load goes through the assets and then the network; later calls only redraw
		// whatever mData and mBanners already hold.
		if (!mIsLoadedData) {
			loadRecommendsFromLocal();
		} else {
			onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
			if (mData != null) {
				setRecommendDataForView(mData);
			}
			if (mBanners != null) {
				parseFocusImage(mBanners);
			}
		}
	}
	
	/**
	 * Set true when the asset task finishes, even if it returned null; cleared in onDestroyView so
	 * a recreated view reloads from the assets.
	 */
	private boolean mIsLoadedData = false;
	private void loadRecommendsFromLocal() {
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.LOADING);
		MyAsyncTask<Void, Void, RecommendModel> myAsyncTask = new MyAsyncTask<Void, Void, RecommendModel>() {

			@Override
			protected RecommendModel doInBackground(Void... params) {
				// Returns null when the activity is gone, so onPostExecute keeps the old mData and
				// mBanners.
				if (getActivity() == null || getActivity().isFinishing()) {
					return null;
				}
				Context ctx = getActivity().getApplicationContext();
				RecommendModel model = new RecommendModel();
				// Each asset file is optional; if one is empty, the matching field of the model
				// stays unset.
				String json = FileUtil.readAssetFileData(ctx, "recommend.json");
				if(!TextUtils.isEmpty(json)){
					Gson gson = new Gson();
					// A TypeToken is needed so Gson builds a List of HumanRecommendAlbum rather
					// than raw maps.
					List<HumanRecommendAlbum> albums = gson.fromJson(json, new TypeToken<List<HumanRecommendAlbum>>(){}.getType());					
					HumanRecommendAlbumList data = new HumanRecommendAlbumList();
					data.setAlbumList(albums);
					model.setRecommends(data);
				}
				json = FileUtil.readAssetFileData(ctx, "discovery_focus_image.json");
				if(!TextUtils.isEmpty(json)){
					Gson gson = new Gson();
					List<Banner> banners = gson.fromJson(json, new TypeToken<List<Banner>>(){}.getType());					
					DiscoveryBannerList bl = new DiscoveryBannerList();
					bl.setBannerList(banners);
					model.setBanners(bl);
				}
				return model;
			}

			protected void onPostExecute(RecommendModel result) {
				onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
				mIsLoadedData = true;
				if (result != null) {
					mData = result.getRecommends();
					mBanners = result.getBanners();
				}				
				// Runs even with null data: the filter and parseFocusImage both return early on
				// null.
				setRecommendDataForView(mData);
				parseFocusImage(mBanners);
				
				// 开始实时请求
				loadRecommends();
				loadFocusImgs();
			}
		};
		myAsyncTask.execute();
		
	}
	
	private void loadRecommends() {
		Map<String, String> params = new HashMap<String, String>();
		// Asks for three per page, the same count each row shows.
		params.put(DTransferConstants.PAGE_SIZE, 3 + "");
		CommonRequest.getRecommendAlbum(params, new IDataCallBack<HumanRecommendAlbumList>() {
			@Override
			public void onSuccess(HumanRecommendAlbumList object) {
				if (!canUpdateUi()) {
					return;
				}
				mData = object;
				setRecommendDataForView(object);
			}

			@Override
			public void onError(int code, String message) {
				
			}
		});
	}

	/**
	 * Filters the list in place, stores it as mData and refreshes the adapter; calls from both the
	 * asset path and the network path end here.
	 */
	private void setRecommendDataForView(HumanRecommendAlbumList data) {
		if (!canUpdateUi()) {
			return;
		}
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
		
		// Must run before the adapter refreshes, because getView reads albums 0 to 2 of every
		// section without checking.
		filterInvalidHotRecommends(data);
		mData = data;

		if(mAdapter==null){
			mAdapter = new RecommendSectionAdapter();
			mListView.setAdapter(mAdapter);
		}
		else
		mAdapter.notifyDataSetChanged();
		
		if (mMoreCategoryLayout.getVisibility() != View.VISIBLE)
			mMoreCategoryLayout.setVisibility(View.VISIBLE);
	}


	/**
	 * Latest banner list, kept so loadData can replay it.
	 */
	private DiscoveryBannerList mBanners;
	private void loadFocusImgs() {
		// The request needs the activity for the channel and version parameters, so none is sent
		// without it.
		if (getActivity() == null || getActivity().isFinishing()) {
			return;
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(DTransferConstants.IMAGE_SCALE, HTCConstants.FOCUS_SCALE + "");
		params.put(DTransferConstants.CHANNEL, ToolUtil.getChannel(getActivity().getApplicationContext()));
		params.put(DTransferConstants.APP_VERSION, SerialInfo.getVersionName(getActivity()));
		CommonRequest.getDiscoveryBannerList(params, new IDataCallBack<DiscoveryBannerList>() {
			@Override
			public void onSuccess(DiscoveryBannerList object) {
				// Stored before the canUpdateUi check, so a reply that arrives while the view
				// cannot update is still kept for a later loadData.
				mBanners = object;
				if (!canUpdateUi()) {
					return;
				}
				
				parseFocusImage(object);
			}

			@Override
			public void onError(int code, String message) {
				
			}
		});
	}
	
	/**过滤无效推荐*/
	private void filterInvalidHotRecommends(HumanRecommendAlbumList data) {
		if(data!=null && data.getAlbumList()!=null){
			Iterator<HumanRecommendAlbum> iter = data.getAlbumList().iterator();
			while (iter.hasNext()) {
				HumanRecommendAlbum model = iter.next();
				if(model.getAlbumList()==null || model.getAlbumList().size()<3)
					iter.remove();
			}
		}
	}
	
	private View mFocusImageRoot;
	private ViewPagerInScroll mFocusPager;
	private ImageView mFocusLoading;
	private CirclePageIndicator mFocusIndicator;
	private PagerAdapter mFocusAdapter;
	/**
	 * This list is passed to FocusImageAdapter at construction and later refilled in place,
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<Banner> mFocusImages = new ArrayList<Banner>();
	/**
	 * Last selected pager position; 0 makes updateFocusImageBar jump to the middle start position.
	 */
	private int mFocusIndex = 0;
	/**
	 * Builds the banner carousel as the list header, hidden until parseFocusImage gets real
	 * banners, and seeds it with one placeholder page.
	 */
	private void initFocusImage(LayoutInflater inflater) {
		mFocusImageRoot = inflater.inflate(R.layout.view_focus_image, mListView, false);
		mHeaderView.addView(mFocusImageRoot);
		mFocusImageRoot.setVisibility(View.GONE);
		mFocusPager = (ViewPagerInScroll) mFocusImageRoot.findViewById(R.id.pager);
		mFocusPager.setDisallowInterceptTouchEventView((ViewGroup)mFocusPager.getParent());
		mFocusIndicator = (CirclePageIndicator) mFocusImageRoot.findViewById(R.id.indicator_dot);
		mFocusLoading = (ImageView) mFocusImageRoot.findViewById(R.id.viewpager_bg);
		
		android.view.ViewGroup.LayoutParams layoutParams = mFocusImageRoot.getLayoutParams();
		int w = BaseUtil.getScreenWidth(getActivity());
		// The height is 0.46875 of the screen width, e.g. 1080 px wide gives (int) 506.25 = 506
		// px.
		int h = (int) (w * 0.46875f);
		layoutParams.width = w;
		layoutParams.height = h;
		mFocusImageRoot.setLayoutParams(layoutParams);
		
		FixedSpeedScroller scroller = new FixedSpeedScroller(mFocusPager.getContext(), new DecelerateInterpolator());
		ViewUtil.setViewPagerScroller(mFocusPager, scroller);
		mFocusAdapter = new FocusImageAdapter(this, mFocusImages, FocusImageAdapter.TYPE_DISCOVER);
		((FocusImageAdapter)mFocusAdapter).setCycleScrollFlag(true);
		mFocusPager.setAdapter(mFocusAdapter);
		mFocusIndicator.setViewPager(mFocusPager);
		// The listener is set on the indicator, which is bound to the pager; it records the
		// selected position for the auto-swap runnable.
		mFocusIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mFocusIndex = position;
				if(mFocusImages != null && mFocusImages.size() <= position) {
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		initDefaultFocusImg();
		
		mFocusLoading.setImageResource(R.drawable.focus_img_nonet);
		mFocusLoading.setVisibility(View.VISIBLE);
	}
	
	/**是否是copy数据*/
	private boolean isFakeData = false;
	/**
	 * Replaces the carousel's images with the filtered banners; on null, empty or fully filtered
	 * input it returns and the current images stay.
	 */
	private void parseFocusImage(DiscoveryBannerList result) {
		if (result == null || result.getBannerList() == null || result.getBannerList().isEmpty()) {
			return;
		}

		List<Banner> imgs = FocusImageAdapter.filterUserImages(result.getBannerList());
		if (imgs == null || imgs.isEmpty()) {
			return;
		}
		
		mFocusImages.clear();
		mFocusImages.addAll(imgs);
		// A single image sets the adapter's one-page flag; nothing here sets it back to false.
		if(imgs.size()==1){
			((FocusImageAdapter)mFocusAdapter).setOnlyOnePageFlag(true);
		}
		// Two or three images are added a second time, so 2 becomes 4 and 3 becomes 6, and
		// isFakeData tells updateFocusImageBar to report half that count to the indicator.
		if (imgs.size() == 2 || imgs.size() == 3) {
			isFakeData = true;
			mFocusImages.addAll(imgs);
		}
		
		mFocusImageRoot.setVisibility(View.VISIBLE);
		updateFocusImageBar();
	}

	/**
	 * Hides the placeholder image, sets the indicator's real page count, refreshes the adapter and
	 * picks the start page.
	 */
	private void updateFocusImageBar() {
		//隐藏默认图片
		mFocusLoading.setImageBitmap(null);
		mFocusLoading.setVisibility(View.GONE);
		
		if(isFakeData){
			mFocusIndicator.setPagerRealCount(mFocusImages.size()/2);
		}else{
			mFocusIndicator.setPagerRealCount(mFocusImages.size());
		}
		// Reset here so the doubling flag covers only the update that set it.
		isFakeData = false;
		mFocusAdapter.notifyDataSetChanged();
		
		if (mFocusIndex == 0) {
			// Starts near the middle of the int range, rounded down to a multiple of the image
			// count: 1073741823 with 4 images gives 1073741823 - 3 = 1073741820. mFocusImages is
			// never empty here, since the placeholder or a non-empty banner list is always in it,
			// so the modulo cannot divide by zero.
			int point = Integer.MAX_VALUE/2;
			mFocusPager.setCurrentItem(point - point%mFocusImages.size());
		} else {
			mFocusPager.setCurrentItem(mFocusIndex);
		}
	}
	
	/**
	 * Adds one empty Banner so the carousel has a page before real banners arrive; parseFocusImage
	 * clears it.
	 */
	private void initDefaultFocusImg() {
		Banner model = new Banner();
		mFocusImages.add(model);
		
		updateFocusImageBar();
	}


	/**
	 * Fills one album cell. In guess-like mode it shows the album title and first tag, hiding the
	 * tag line when there are no tags. Otherwise it shows the latest track title over the album
	 * title; getView always uses this mode.
	 */
	private void bindData(final String categoryName, final boolean isGuessLike, RecommendItemHolder vh, final Album model) {
		ImageManager.from(getActivity()).displayImage(vh.cover, model.getCoverUrlMiddle(), R.drawable.bg_cover);
		if (isGuessLike) {
			vh.name.setText(model.getAlbumTitle()==null ? "" : model.getAlbumTitle());
		} else {
			vh.name.setText(model.getLastUptrack()==null || TextUtils.isEmpty(model.getLastUptrack().getTrackTitle()) ? "" : model.getLastUptrack().getTrackTitle());
		}
		if (isGuessLike) {
			if(TextUtils.isEmpty((model.getAlbumTags()))){
				vh.desc.setVisibility(View.GONE);
			}else{
				vh.desc.setVisibility(View.VISIBLE);
				vh.desc.setText(ToolUtil.getFirstTag(model.getAlbumTags()));
			}
		} else {
			vh.desc.setText(model.getAlbumTitle()==null ? "" : model.getAlbumTitle());
		}
		// The complete marker shows only when getIsFinished() returns 2.
		vh.complete.setVisibility((model.getIsFinished() == 2) ? View.VISIBLE : View.GONE);
		vh.ic_play.setVisibility(View.GONE);
		vh.album_edge.setVisibility(View.VISIBLE);
		// The album goes on the cover's tag, and the click reads it back, so a recycled row opens
		// the album it now shows.
		vh.cover.setTag(model);
		vh.cover.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!OneClickHelper.getInstance().onClick(v)) {
					return;
				}
				// The statistics event carries the section's category name and is logged before
				// the album opens.
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_DEFAULT_CONTENT, "Category", categoryName);
				Object tag = v.getTag();
				if (tag instanceof Album) {
					Album m = (Album) tag;
					toAlbumFragment(m, isGuessLike, v);
				}
			}
		});
	}
	
	private void resetLayoutWidthAndHeight(RecommendItemHolder firstItem,
			RecommendItemHolder secondItem, RecommendItemHolder thirdItem) {
		// Three covers share the screen width minus 40dp. At 1080 px and density 3 that is (1080 -
		// 120) / 3 = 320 px tall; only the height is set.
		int w = (BaseUtil.getScreenWidth(getActivity()) - BaseUtil.dp2px(getActivity(), 40)) / 3;
		
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) firstItem.cover.getLayoutParams();
		layoutParams.height = w;
		firstItem.cover.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams) secondItem.cover.getLayoutParams();
		layoutParams.height = w;
		secondItem.cover.setLayoutParams(layoutParams);
		
		layoutParams = (RelativeLayout.LayoutParams) thirdItem.cover.getLayoutParams();
		layoutParams.height = w;
		thirdItem.cover.setLayoutParams(layoutParams);
	}

	private void toAlbumFragment(Album album, boolean isGuessLike, View view) {
		Bundle bundle = new Bundle();
		// The album travels to AlbumFragment as a Gson JSON string under the key album.
		bundle.putString("album", new Gson().toJson(album));
		// An album without a last track (bindData allows it) is opened without a track to play;
		// for guess-like items getRecommendTrack() must be non-null.
		if (album.getLastUptrack() != null) {
			bundle.putLong("track_id_to_play", album.getLastUptrack().getTrackId());
		}
		if (isGuessLike) {
			bundle.putString("rec_src", album.getRecommentSrc());
			bundle.putString("rec_track", album.getRecommendTrack().getTrackId() + "");
		}
		startFragment(AlbumFragment.class, bundle);
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list_no_title_no_refresh;
	}

	/**
	 * Row views cached on the row's tag so recycled rows skip the lookups.
	 */
	private class ViewHolder {
		RecommendItemHolder firstItem;
		RecommendItemHolder secondItem;
		RecommendItemHolder thirdItem;
		TextView title;
		View moreBtn;
	}
	/**
	 * One row per section in mData, each showing its first three albums, its category title and a
	 * more button.
	 */
	private class RecommendSectionAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return (mData==null || mData.getAlbumList()==null) ? 0 : mData.getAlbumList().size();
		}

		@Override
		public Object getItem(int position) {
			return (mData==null || mData.getAlbumList()==null) ? null : mData.getAlbumList().get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row returns the same id, 0.
			return 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;
			if (convertView == null) {
				convertView = View.inflate(getActivity(), R.layout.view_recommend_section_horizontal, null);
				vh = new ViewHolder();
				vh.firstItem = RecommendItemHolder.findView(convertView.findViewById(R.id.sect_1));
				vh.secondItem = RecommendItemHolder.findView(convertView.findViewById(R.id.sect_2));
				vh.thirdItem = RecommendItemHolder.findView(convertView.findViewById(R.id.sect_3));
				vh.title = (TextView) convertView.findViewById(R.id.title_tv);
				vh.moreBtn = convertView.findViewById(R.id.more_layout);
				convertView.setTag(vh);
			} else {
				vh = (ViewHolder) convertView.getTag();
			}
			// Cover heights are reset on every bind, new or recycled.
			resetLayoutWidthAndHeight(vh.firstItem, vh.secondItem, vh.thirdItem);
			
			HumanRecommendAlbum model = mData.getAlbumList().get(position);
			bindData(model.getCategoryName(), false, vh.firstItem, model.getAlbumList().get(0));
			bindData(model.getCategoryName(), false, vh.secondItem, model.getAlbumList().get(1));
			bindData(model.getCategoryName(), false, vh.thirdItem, model.getAlbumList().get(2));
			vh.title.setText(model.getCategoryName()==null ? "" : model.getCategoryName());
			vh.moreBtn.setVisibility(View.VISIBLE);
			// The section goes on the more button's tag, and onClick reads it back to open that
			// category.
			vh.moreBtn.setTag(model);
			vh.moreBtn.setOnClickListener(RecommendFragment.this);
			return convertView;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (!OneClickHelper.getInstance().onClick(v)) {
			return;
		}
		
		int id = v.getId();
		switch (id) {
		// Opens the category content list for the row's section, with its id cast to int; the
		// instanceof check skips buttons with no section tag.
		case R.id.more_layout:
			if (v.getTag()==null || !(v.getTag() instanceof HumanRecommendAlbum)) {
				return;
			}
			
			HumanRecommendAlbum model = (HumanRecommendAlbum) v.getTag();
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_DEFAULT_CONTENT_MORE, "Category", model.getCategoryName());
			CategoryContentFragment categoryFragment = CategoryContentFragment.newInstance((int) model.getCategoryId(), model.getCategoryName());
			startFragment(categoryFragment);
			break;
		case R.id.more_category:
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_DEFAULT_MORE);
			// Switches tabs only when the parent is a FindingFragment; under any other parent the
			// click only logs the event.
			if (getParentFragment() instanceof FindingFragment) {
				FindingFragment parentFragment = (FindingFragment) getParentFragment();
				parentFragment.switchToCategoryFragment();
			}
			break;
		}
	}
	

	/**
	 * Carousel auto-advance interval in milliseconds, five seconds.
	 */
	private static final long SWAP_AD_INTERNAL = 5 * 1000;
	/**
	 * Posts the swap on the list view's handler; it does nothing before initUi has set mListView.
	 */
	private void startAutoSwapFocusImage() {
		if (mListView != null) {
			mListView.postDelayed(mAutoSwapRunnable, SWAP_AD_INTERNAL);
		}
	}
	private void stopAutoSwapFocusImage() {
		if (mListView != null) {
			mListView.removeCallbacks(mAutoSwapRunnable);
		}
	}
	private Runnable mAutoSwapRunnable = new Runnable() {

		@Override
		public void run() {
			// Removes any queued copy first, so only one swap stays pending after the repost
			// below.
			stopAutoSwapFocusImage();
			// Moves only when the pager is visible and the adapter has pages; the repost still
			// happens either way.
			if (mFocusPager.getVisibility()==View.VISIBLE && mFocusAdapter.getCount() > 0) {
				// Advances the index, then moves to it; the index wraps to 0 at the adapter count.
				mFocusPager.setCurrentItem(++mFocusIndex);
				if (mFocusIndex >= mFocusAdapter.getCount()) {
					mFocusIndex = 0;
				}
			}
			
			// Reposts itself, so swapping goes on until stopAutoSwapFocusImage runs in onPause.
			mListView.postDelayed(this, SWAP_AD_INTERNAL);
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		
		startAutoSwapFocusImage();
	}
	
	@Override
	public void onPause() {
		// Stopped before super.onPause so no swap runs while the fragment is paused.
		stopAutoSwapFocusImage();
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cleared so a recreated view loads from the assets again instead of only redrawing.
		mIsLoadedData = false;
	}
	
}
