/*
 * Shows a static "about" screen. The layout comes from getContainerLayoutId, initUi sets the title
 * text, and no data is loaded, so the loading, error and empty views are all null. Each resume
 * logs a settings-about statistics event before the base class resumes.
 */
package com.ximalaya.ting.android.htc.fragment.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ToolUtil;

public class AboutInfoFragment extends BaseFragment2{
	public AboutInfoFragment() {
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
		return null;
	}

	@Override
	protected void initUi(Bundle savedInstanceState) {
		((TextView) findViewById(R.id.title_tv)).setText("关于");
	}

	@Override
	protected void loadData() {
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_contain_about_info;
	}
	@Override
	public void onResume() {
		// This runs on every resume, not once per creation, so each return to this screen is
		// counted again.
		ToolUtil.onEvent(getActivity(), EventStatisticsIds.SETTING_ABOUT);
		super.onResume();
	}
}
