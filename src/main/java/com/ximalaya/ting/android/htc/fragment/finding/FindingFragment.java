/*
 * Builds a four-tab pager for the finding screen, with recommend, category, listen-list and rank
 * pages, and links a tab strip to it. initUi must run first: it creates the pager and adapter, and
 * switchToCategoryFragment reads both to jump to the category tab. A page's index is fixed by the
 * order it is added to the holder list, and CATEGORY_TAB_POSITION depends on that order.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.ximalaya.ting.android.framework.adapter.TabCommonAdapter;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.category.CategoryFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 发现
 *
 */
public class FindingFragment extends BaseFragment {

    /**
     * Index of the CategoryFragment page; it stays right only while that holder is the second one
     * added in initUi.
     */
    public static final int CATEGORY_TAB_POSITION = 1;
    
    private PagerSlidingTabStrip mTabs;
    private ViewPager mPager;

    private MyPagerAdapter mPagerAdapter;

    @Override
	public int getContainerLayoutId() {
		return R.layout.fra_content;
	}

    @Override
	protected View getNoContentView() {
		return null;
	}
    
    @Override
	protected View getNetworkErrorView() {
		return null;
	}

	@Override
	protected View getLoadingView() {
		return null;
	}

	@Override
	protected void loadData() {

    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

	@Override
	protected void initUi(Bundle savedInstanceState) {

        mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        // 17 dp is converted to pixels for the current screen density before it is used as
        // horizontal tab padding.
        mTabs.setTabPaddingLeftRight(BaseUtil.dp2px(getActivity(), 17));
        mPager = (ViewPager) findViewById(R.id.content);

        // Page index equals insertion order, so reordering these adds moves pages and can leave
        // CATEGORY_TAB_POSITION pointing at a different page.
        ArrayList<TabCommonAdapter.FragmentHolder> fragmentlist = new ArrayList<>();
        fragmentlist.add(new TabCommonAdapter.FragmentHolder(RecommendFragment.class, "推荐"));           //位置为 0
        fragmentlist.add(new TabCommonAdapter.FragmentHolder(CategoryFragment.class, "分类"));           //位置为 CATEGORY_TAB_POSITION
        fragmentlist.add(new TabCommonAdapter.FragmentHolder(ListenListFragment.class, "听单"));         //位置为 2
        fragmentlist.add(new TabCommonAdapter.FragmentHolder(RankFragment.class, "排行"));              //位置为 3

        // The child fragment manager makes the page fragments nested children of this fragment,
        // tied to its lifecycle.
        mPagerAdapter = new MyPagerAdapter(getChildFragmentManager(), fragmentlist);

        mPager.setAdapter(mPagerAdapter);

        // The strip builds its tabs from the pager's adapter, so the adapter has to be set before
        // this call.
        mTabs.setViewPager(mPager);

        mTabs.updateActivateTab(0);
    }
	
	public void switchToCategoryFragment(){
        // Both fields are null until initUi has run, so an earlier call does nothing.
        if (mPager != null && mPagerAdapter != null) {
            int categoryPos = mPagerAdapter.getCategoryPosition();
            if (categoryPos >= 0) {
                // The second argument animates the scroll to the page instead of jumping to it.
                mPager.setCurrentItem(categoryPos, true);
            }
        }
    }

    class MyPagerAdapter extends TabCommonAdapter {

        public MyPagerAdapter(FragmentManager fm, List<TabCommonAdapter.FragmentHolder> fragList) {
            super(fm, fragList);
        }

        /**
         * Returns the constant no matter how the list is built, so the holder order in initUi has
         * to match it.
         */
        public int getCategoryPosition() {
            return CATEGORY_TAB_POSITION;
        }
    }
}
