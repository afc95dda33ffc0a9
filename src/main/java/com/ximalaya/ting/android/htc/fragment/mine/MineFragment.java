/*
 * Hosts the personal page as a tab strip over a ViewPager with three child fragments, in the order
 * downloads, collection, history, built through TabCommonAdapter. loadData is empty because each
 * tab loads its own data.
 */
package com.ximalaya.ting.android.htc.fragment.mine;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.astuetz.PagerSlidingTabStrip;
import com.ximalaya.ting.android.framework.adapter.TabCommonAdapter;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.download.DownloadedFragment;
import com.ximalaya.ting.android.htc.tools.ToolUtil;

import java.util.ArrayList;

public class MineFragment extends BaseFragment {

	private PagerSlidingTabStrip mTabs;
	private TabCommonAdapter mPagerAdapter;
	private ViewPager mPager;
	public static final String BUNDLE_INIT_WITH_HISTORY = "init_with_history";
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
		return null;
	}

	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		mTabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
		// Tab text size is 15, with 17dp of padding on each side of every tab.
		mTabs.setTextSize(15);
		mTabs.setTabPaddingLeftRight(BaseUtil.dp2px(getActivity(), 17));
		mPager = (ViewPager) findViewById(R.id.content);
		ArrayList<TabCommonAdapter.FragmentHolder> fragmentlist = new ArrayList<TabCommonAdapter.FragmentHolder>();
		fragmentlist.add(new TabCommonAdapter.FragmentHolder(DownloadedFragment.class, "下载"));
		fragmentlist.add(new TabCommonAdapter.FragmentHolder(CollectFragment.class, "收藏"));
		fragmentlist.add(new TabCommonAdapter.FragmentHolder(HistoryFragment.class, "历史"));
		
		// Uses the child fragment manager, so the tab pages belong to this fragment.
		mPagerAdapter = new TabCommonAdapter(getChildFragmentManager(), fragmentlist);
		mPager.setAdapter(mPagerAdapter);
		mTabs.setViewPager(mPager);
		// Marks the first tab, downloads, as active; the index follows the order of fragmentlist.
		mTabs.updateActivateTab(0);
	}

	@Override
	public void onResume() {
		// Logs the personal-page event on every resume, before the base class resumes.
		ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_PAGE);
		super.onResume();
	}

	@Override
	protected void loadData() {
		
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_content;
	}

}
