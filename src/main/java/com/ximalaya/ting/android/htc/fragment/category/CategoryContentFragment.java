/*
 * Shows one category's content as swipeable tabs: loadData fetches the category's tags, and
 * buildTabs puts a synthetic "推荐" tag in front of them. That one list then backs both the
 * ViewPager adapter and a pull-down grid that mirrors the tabs, so grid position i is always pager
 * page i. Opening the panel swaps the tab strip for an info bar, hides the play bar and highlights
 * the current page. Tapping a grid cell closes the panel and then switches the page after a delay.
 * Back and the cancel area close the panel before anything else.
 */
package com.ximalaya.ting.android.htc.fragment.category;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.MultiDirectionSlidingDrawer;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumListFragment;
import com.ximalaya.ting.android.htc.fragment.search.SearchFragment;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.tag.Tag;
import com.ximalaya.ting.android.opensdk.model.tag.TagList;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryContentFragment extends BaseFragment2 implements View.OnClickListener {
	/**
	 * Both values are read back in initUi; if the fragment is created without these arguments, the
	 * id stays 0 and the title falls back to a default.
	 */
	public static CategoryContentFragment newInstance(int categoryId, String title) {
		CategoryContentFragment fra = new CategoryContentFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("category_id", categoryId);
		bundle.putString("title", title);
		fra.setArguments(bundle);
		return fra;
	}

	// ======================= members =======================

	private PagerSlidingTabStrip mTabs;
	private ViewPager pager;
	/**
	 * Stays null until the tags load, so the pull-down callbacks and changeTagFragment do nothing
	 * before then.
	 */
	private TabAdapter adapter;
	private TextView mTopInfoBar;
	private TextView mTitleTv;
	private ImageView mBack;
	private MultiDirectionSlidingDrawer mPulldownWidget;
	private GridView mPulldownGridView;
	private TabIndexAdapter mTabIndexAdapter;

	/**
	 * Set on the first non-empty list passed to buildPulldownPanel; after that, later calls keep
	 * the existing grid adapter instead of replacing it.
	 */
	private boolean mPulldownPanelBuilded;
	private int mCategoryId;
	/**
	 * Index highlighted in the pull-down grid; TabIndexAdapter.getView colors by it, and a grid
	 * tap later copies it into the pager.
	 */
	private int mSelectedTabPosition;
	private ArrayList<TextView> mTabIndexGridChildren;
	private String mTitle;

	private TextView mMoreBtn;

	public CategoryContentFragment() {
		super(true, null);
	}

	@Override
	protected void initUi(Bundle savedInstanceState) {
		// Without arguments, mCategoryId keeps 0 and mTitle stays null, which the title line below
		// replaces with "分类".
		Bundle bundle = getArguments();
		if (bundle != null) {
			mCategoryId = bundle.getInt("category_id");
			mTitle = bundle.getString("title");
		}
		mTabIndexGridChildren = new ArrayList<TextView>();

		mTopInfoBar = (TextView) findViewById(R.id.info);
		mTitleTv = (TextView) findViewById(R.id.title);
		mBack = (ImageView) findViewById(R.id.back_img);

		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		mTabs.setTabPaddingLeftRight(BaseUtil.dp2px(getActivity(), 17));
		mTabs.setDisallowInterceptTouchEventView((ViewGroup) mTabs.getParent());
		getSlideView().setSlideRight(true);

		pager = (ViewPager) findViewById(R.id.content);
		mPulldownWidget = (MultiDirectionSlidingDrawer) findViewById(R.id.pulldown_container);
		mPulldownWidget.disallowInterceptTouchEvent(true);
		mPulldownGridView = (GridView) findViewById(R.id.panel);
		findViewById(R.id.cancelLayout).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mPulldownWidget != null && mPulldownWidget.isShowing())
					togglePulldownPanel();
			}
		});
		mMoreBtn = (TextView) findViewById(R.id.more_txt);

		mTitleTv.setText(TextUtils.isEmpty(mTitle) ? "分类" : mTitle);

		initListeners();
		// Shows the loading state until loadData's callback reports success, no content or a
		// network error.
		onPageLoadingCompleted(LoadCompleteType.LOADING);
	}

	private void initListeners() {
		mBack.setOnClickListener(this);
		getView().findViewById(R.id.search).setOnClickListener(this);

		mMoreBtn.setOnClickListener(this);

		// 切换到第一个频道时允许滑动返回，否则禁止
		mTabs.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int page) {
				if (getSlideView() != null) {
					if (page == 0) {
						getSlideView().setForbidSlide(false);
					} else {
						getSlideView().setForbidSlide(true);
					}
				}
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mPulldownWidget.setCallback(new MultiDirectionSlidingDrawer.Callback() {
			@Override
			public void onStartPullDown() {

			}

			@Override
			public void onCompletePullDown() {
				// A pull-down finished before the tags have loaded changes nothing here.
				if (adapter != null) {
					// Usually a no-op, because buildTabs has already built the panel and
					// buildPulldownPanel returns once built.
					buildPulldownPanel(adapter.getData());
					// The play bar is hidden 400 ms later; canUpdateUi skips this if the fragment
					// can no longer touch its views by then.
					mPulldownGridView.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (!canUpdateUi()) {
								return;
							}
							hidePlayBar();
						}
					}, 400);
					mTopInfoBar.setVisibility(View.VISIBLE);
					mTabs.setVisibility(View.INVISIBLE);
					mMoreBtn.setText("收起");
					mMoreBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_tabbar_close, 0);
					// Re-syncs the grid highlight with the page that is showing now, which may
					// have changed by swiping since the panel was last open.
					highlightConfig();
					// Disables the slide view while the panel is open; onCompletePullBack turns it
					// back on.
					getSlideView().setSlide(false);
				}
			}

			@Override
			public void onCompletePullBack() {
				// Mirrors onCompletePullDown: the play button returns after 400 ms and the tab
				// strip replaces the info bar.
				mPulldownWidget.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!canUpdateUi()) {
							return;
						}
						showPlayButton();
					}
				}, 400);
				mTopInfoBar.setVisibility(View.INVISIBLE);
				mMoreBtn.setText("更多");
				mTabs.setVisibility(View.VISIBLE);
				mMoreBtn.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						R.drawable.ic_tabbar_unfold, 0);
				getSlideView().setSlide(true);
			}

		});

	}

	private void highlightConfig() {
		// Takes the pager's current page as the selection, then notifyDataSetChanged makes getView
		// recolor every cell against it.
		mSelectedTabPosition = pager.getCurrentItem();
		clickTabIndexGridItem(mSelectedTabPosition);
		mTabIndexAdapter.notifyDataSetChanged();
	}

	private void clickTabIndexGridItem(int checkedPos) {
		// Colors each tracked cell view: only the index equal to checkedPos gets the selected
		// colors.
		for (int i = 0; i < mTabIndexGridChildren.size(); i++) {
			setPulldownCheckedItemTextColor(mTabIndexGridChildren.get(i), checkedPos == i);
		}
	}

	private void buildPulldownPanel(List<Tag> result) {
		// A null or empty list, or a panel that is already built, returns at once, so the grid
		// keeps the first list it received.
		if (result == null || result.size() <= 0 || mPulldownPanelBuilded)
			return;

		mPulldownPanelBuilded = true;

		mTabIndexAdapter = new TabIndexAdapter(getActivity(), result);
		mPulldownGridView.setAdapter(mTabIndexAdapter);
		mPulldownGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Negative positions are ignored and leave the selection unchanged.
				if (position < 0) {
					return;
				}

				// The highlight moves at once, before the panel starts to close.
				mSelectedTabPosition = position;
				mTabIndexAdapter.notifyDataSetChanged();

				// do some delay
				mPulldownWidget.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (!canUpdateUi()) {
							return;
						}
						if (mPulldownWidget.isShowing())
							mPulldownWidget.closePullDownPanel();
					}
				}, 150);

				// The page switches at 150 + 400 = 550 ms, after the panel has started closing,
				// and without a scroll animation.
				mPulldownWidget.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (!canUpdateUi()) {
							return;
						}
						pager.setCurrentItem(mSelectedTabPosition, false);
					}

				}, 150 + 400);
			}
		});

	}

	@Override
	protected void loadData() {
		Map<String, String> params = new HashMap<String, String>();
		// The category id is sent as a decimal string, e.g. 3 becomes "3".
		params.put(DTransferConstants.CATEGORY_ID, mCategoryId + "");
		params.put(DTransferConstants.TYPE, "0");

		onPageLoadingCompleted(LoadCompleteType.LOADING);
		CommonRequest.getTags(params, new IDataCallBack<TagList>() {
			@Override
			public void onSuccess(final TagList object) {
				if (canUpdateUi()) {
					// A null list or an empty tag list ends in the no-content state, and no tabs
					// are built.
					if (object == null || object.getTagList() == null || object.getTagList().isEmpty()) {
						onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
						return;
					}
					onPageLoadingCompleted(LoadCompleteType.OK);
					// Tab building is deferred through doAfterAnimation rather than run inside the
					// callback.
					doAfterAnimation(new IHandleOk() {
						@Override
						public void onReady() {
							buildTabs(object.getTagList());
						}
					});
				}
			}

			@Override
			public void onError(int code, String message) {
				if (canUpdateUi()) {
					onPageLoadingCompleted(LoadCompleteType.NETWOEKERROR);
				}
			}
		});
	}

	private void buildTabs(final List<Tag> data) {
		mMoreBtn.setVisibility(View.VISIBLE);
		if (data != null && data.size() > 0) {
			Tag defaultRecommend = new Tag();
			defaultRecommend.setTagName("推荐");
			// Inserts the synthetic tag at index 0 of the server's own list, e.g. [A, B] becomes
			// [推荐, A, B], giving three pages and three grid cells.
			data.add(0, defaultRecommend);
			// Builds the grid from the same list object as the pager, so grid index and page index
			// match.
			buildPulldownPanel(data);
			
			adapter = new TabAdapter(getChildFragmentManager(), data, mCategoryId);
			pager.setAdapter(adapter);
			mTabs.setViewPager(pager);
		}
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_category_content;
	}

	/**
	 * Looks up a page by tag name, "推荐" included, and scrolls to it with animation; an unknown
	 * name or tags that have not loaded do nothing.
	 */
	public void changeTagFragment(String tagName) {
		if (adapter != null) {
			int tagPos = adapter.getTagPosition(tagName);
			if (tagPos >= 0) {
				pager.setCurrentItem(tagPos, true);
			}
		}
	}

	// =================== Other ==================

	private class TabIndexAdapter extends BaseAdapter {
		private Context mContext;
		private List<Tag> mData;

		public TabIndexAdapter(Context context, List<Tag> data) {
			mContext = context;
			mData = data;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// A new cell is a single-line, centered 14sp TextView sized 110×30 dp; a recycled cell
			// is reused as it is and only recolored and relabeled.
			if (convertView == null) {
				tv = new TextView(mContext);
				tv.setGravity(Gravity.CENTER);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
				tv.setSingleLine();

				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(BaseUtil.dp2px(mContext, 110),
						BaseUtil.dp2px(mContext, 30));
				convertView = tv;
				convertView.setLayoutParams(lp);
			} else {
				tv = (TextView) convertView;
			}

			// Recolored on every bind, so a recycled view never keeps the colors of the position
			// it showed before.
			setPulldownCheckedItemTextColor(tv, position == mSelectedTabPosition);
			tv.setText(mData.get(position).getTagName());
			return convertView;
		}
	}

	/**
	 * Selected cells get white text on a red-orange background; all others get dark grey text on a
	 * light grey background.
	 */
	private static void setPulldownCheckedItemTextColor(TextView tv, boolean selected) {
		if (selected) {
			tv.setTextColor(Color.parseColor("#ffffff"));
			tv.setBackgroundColor(Color.parseColor("#f86442"));
		} else {
			tv.setTextColor(Color.parseColor("#333333"));
			tv.setBackgroundColor(Color.parseColor("#f5f8fa"));
		}
	}

	private static class TabAdapter extends FragmentStatePagerAdapter {
		/**
		 * Fragments are held by position through weak references, so getFragmentAt does not keep
		 * them alive; destroyItem drops the entry.
		 */
		private SparseArray<WeakReference<Fragment>> mFragmentRefs;
		private List<Tag> mData;
		private int mCategoryId;

		public TabAdapter(FragmentManager fm, List<Tag> data, int categoryId) {
			super(fm);
			mData = data;
			mCategoryId = categoryId;
			mFragmentRefs = new SparseArray<WeakReference<Fragment>>();
		}

		public List<Tag> getData() {
			return mData;
		}

		@Override
		public Fragment getItem(int position) {
			Fragment fragment;
			// Page 0 is the recommendation page and receives the whole tag list, synthetic tag
			// included; every other page lists albums for its tag's name.
			if (position == 0) {
				fragment = CategoryRecommendFragment.newInstance(mCategoryId, mData);
			} else {
				Tag tag = mData.get(position);

				fragment = AlbumListFragment.newInstanceCategoryDetail(mCategoryId, tag.getTagName(), false, false);
			}
			mFragmentRefs.put(position, new WeakReference<Fragment>(fragment));
			return fragment;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			super.destroyItem(container, position, object);
			mFragmentRefs.remove(position);
		}

		public Fragment getFragmentAt(int position) {
			WeakReference<Fragment> fragmentRef = mFragmentRefs.get(position);
			return fragmentRef != null ? fragmentRef.get() : null;
		}

		@Override
		public int getCount() {
			return mData == null ? 0 : mData.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mData.get(position).getTagName();
		}

		public int getTagPosition(String tagName) {
			if (mData != null) {
				int count = mData.size();
				// Linear search that returns the first tag whose name matches; a null list or no
				// match gives -1.
				for (int i = 0; i != count; ++i) {
					if (TextUtils.equals(mData.get(i).getTagName(), tagName))
						return i;
				}
			}
			return -1;
		}

	}

	// =================== TitleBar Operation ==================

	@Override
	public void onClick(View v) {
		// The click is handled only when OneClickHelper accepts it.
		if (OneClickHelper.getInstance().onClick(v)) {
			switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
			case R.id.search:
				startFragment(SearchFragment.class, null);
				break;
			case R.id.more_txt: {
				togglePulldownPanel();
				break;
			}
			}
		}
	}

	private void togglePulldownPanel() {
		if (mPulldownWidget.isShowing()) {
			mPulldownWidget.closePullDownPanel();
		} else {
			mPulldownWidget.openPullDownPanel();
		}
	}

	@Override
	public boolean onBackPressed() {
		// While the panel is open, back closes it and returns true, so the fragment stays open.
		if (mPulldownWidget != null && mPulldownWidget.isShowing()) {
			togglePulldownPanel();
			return true;
		}
		return super.onBackPressed();
	}

}
