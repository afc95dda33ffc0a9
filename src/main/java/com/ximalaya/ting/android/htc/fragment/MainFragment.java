/*
 * Top-level tabbed screen. A RadioGroup selects among the find, mine and settings child fragments,
 * and a button opens search. Each check change swaps the matching child into fragment_container
 * through the child fragment manager, building it on demand and caching it by radio id. This
 * screen has no loading, error or empty views of its own.
 */
package com.ximalaya.ting.android.htc.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.finding.FindingFragment;
import com.ximalaya.ting.android.htc.fragment.mine.MineFragment;
import com.ximalaya.ting.android.htc.fragment.search.SearchFragment;
import com.ximalaya.ting.android.htc.fragment.setting.SettingFragment;
import com.ximalaya.ting.android.htc.tools.ToolUtil;

import java.lang.ref.SoftReference;

public class MainFragment extends BaseFragment2  implements  View.OnClickListener,RadioGroup.OnCheckedChangeListener {
	/**
	 * Fragments are cached by radio button id behind soft references, so an unused tab can be
	 * reclaimed under memory pressure and is rebuilt on its next selection.
	 */
	SparseArray<SoftReference<BaseFragment>> mFragments = new SparseArray<SoftReference<BaseFragment>>();
	private RadioGroup mRadioGroup;
	private ImageButton mSearchBtn;

	@Override
	protected void initUi(Bundle savedInstanceState) {
		mRadioGroup = (RadioGroup)findViewById(R.id.fragment_title);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		mSearchBtn = (ImageButton) findViewById(R.id.search);
		mSearchBtn.setOnClickListener(this);
		
		RadioButton findBtn = (RadioButton)mRadioGroup.findViewById(R.id.find);
		// Checking the find button fires onCheckedChanged, so the finding tab is shown as soon as
		// the UI is built.
		findBtn.setChecked(true);
		
	}


	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	protected void loadData() {
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_main;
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
		return null;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.search:
			startFragment(new SearchFragment());
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.SEARCH_CLICK);
			break;
		
		}
		
	}
	
	private void showFragment(int checkedId) {
		if (getActivity() != null && !getActivity().isFinishing()) {
			// RadioGroup reports -1 when the selection is cleared; that case changes nothing.
			if (checkedId != -1) {
				FragmentManager fm = getChildFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				SoftReference<BaseFragment> fra = mFragments.get(checkedId);
				// The do-while(false) lets an id with no matching case break out early. The
				// transaction is then committed with no operations.
				do {
					if (fra == null || fra.get() == null) {
						switch (checkedId) {
						case R.id.find:
							fra = new SoftReference<BaseFragment>(new FindingFragment());
							break;
						case R.id.me:
							fra = new SoftReference<BaseFragment>(new MineFragment());
							break;
						case R.id.setting:
							fra = new SoftReference<BaseFragment>(new SettingFragment());
							break;
						}
					}
					if(fra == null || fra.get()== null){
						break;
					}
					// Returning here drops the transaction without committing it, so reselecting a
					// tab whose fragment is already added has no effect.
					if (fra.get().isAdded()) {
						return;
					}
					transaction.replace(R.id.fragment_container, fra.get());
					transaction.addToBackStack(null);
					// The reference is cached only after a successful replace. A rebuilt fragment
					// replaces a reclaimed one under the same id.
					mFragments.put(checkedId, fra);
				} while (false);

				// Committing with allowed state loss lets a tab switch go through even after the
				// activity has saved its state.
				transaction.commitAllowingStateLoss();
			}
		}
	} 

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		showFragment(checkedId);
	}
}
