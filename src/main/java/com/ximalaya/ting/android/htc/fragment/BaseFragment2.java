/*
 * Base class for the app's screen fragments. It supplies the loading, network-error and no-content
 * views, and wires an optional back button and title. Navigation and play-bar requests are
 * forwarded to the hosting MainActivity. Every forwarding method first checks that the fragment is
 * attached to a MainActivity, and does nothing otherwise.
 */
package com.ximalaya.ting.android.htc.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.fragment.BaseActivityLikeFragment;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.activity.MainActivity;

public abstract class BaseFragment2 extends BaseActivityLikeFragment {
	private TextView mTitleTV;

	public BaseFragment2() {
		super();
	}
	public BaseFragment2(boolean canSiled, SlideView.IOnFinishListener onFinishListener) {
		super(canSiled, onFinishListener);
	}
	@Override
	protected View getLoadingView() {
		return View.inflate(getActivity(), R.layout.view_loading, null);
	}

	@Override
	protected View getNetworkErrorView() {
		return View.inflate(getActivity(), R.layout.view_network_error, null);
	}

	@Override
	protected View getNoContentView() {
		return View.inflate(getActivity(), R.layout.view_no_content, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// Both views are optional in a layout. The lookups happen before the call to super, so the
		// back listener and mTitleTV are already in place when the base class's own
		// onActivityCreated runs.
		View backBtn = findViewById(R.id.back_btn);
		if (backBtn != null) {
			backBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finishFragment();
				}
			});
		}
		View titleView = findViewById(R.id.title_tv);
		if (titleView != null) {
			mTitleTV = (TextView) titleView;
		}
		super.onActivityCreated(savedInstanceState);
	}
	public void setTitle(String title) {
		// Calls made before onActivityCreated has found title_tv, or made with a null title, are
		// ignored without error.
		if (mTitleTV != null && title != null) {
			mTitleTV.setText(title);
		}
	}

	public void showPlayFragment() {
		Activity act = getActivity();
		if (act != null && !act.isFinishing() && act instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) act;
			mainActivity.showPlayFragment();
		}
	}

	public Fragment startFragment(Class<?> className, Bundle bundle) {
		Fragment fragment = null;
		Activity act = getActivity();
		// This returns null when there is no host, the host is finishing, or the host is not a
		// MainActivity. Callers must handle a null result.
		if (act != null && !act.isFinishing() && act instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) act;
			fragment = mainActivity.startFragment(className, bundle);
		}
		return fragment;
	}

	public void startFragment(Fragment fra, int inAnim, int outAnim) {
		Activity act = getActivity();
		if (act != null && !act.isFinishing() && act instanceof MainActivity) {
			MainActivity mainActivity = (MainActivity) act;
			mainActivity.startFragment(fra, inAnim, outAnim);
		}
	}
	
	/**
	 * Passing 0 for both animations leaves the transition choice to MainActivity.startFragment.
	 */
	public void startFragment(Fragment fra) {
		startFragment(fra, 0, 0);
	}
	
	/**
	 * This does the same as startFragment(fra), using the same 0, 0 animation values.
	 */
	public void startFragmentWithSilde(Fragment fra) {
		startFragment(fra, 0,0);
	}
	
	public void hidePlayBar(){
		// Unlike the navigation methods above, these play-bar helpers do not check isFinishing, so
		// they still reach a finishing MainActivity.
		if(getActivity() != null && getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).hidePlayButton();
		}
	}
	
	public void setPlayBarVisible(boolean visible){
		if(getActivity() != null && getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).setPlayBarVisible(visible);
		}
	}
	
	public void showPlayButton(){
		if(getActivity() != null && getActivity() instanceof MainActivity){
			((MainActivity)getActivity()).showPlayButton();
		}
	}
}
