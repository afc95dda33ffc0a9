/*
 * Hosts the app's shell: onCreate either handles a close request and stops, or runs the one-time
 * app init, lays out the tabs, page stack and play bar fragments, and starts the player and its
 * media service. Pages open through startFragment, which first hides the player page so the new
 * page is not covered, then pushes onto ManageFragment. The player page is built the first time
 * showPlayFragment runs; after that only its container's visibility changes, and the play bar is
 * hidden while it shows. Back closes the player page first, then pops the page stack, and only
 * then leaves the activity.
 */
package com.ximalaya.ting.android.htc.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.ximalaya.ting.android.framework.BaseApplication;
import com.ximalaya.ting.android.framework.activity.BaseFragmentActivity;
import com.ximalaya.ting.android.framework.fragment.ManageFragment;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.player.LocalMediaService;
import com.ximalaya.ting.android.framework.util.FragmentUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.HTCConstants;
import com.ximalaya.ting.android.htc.fragment.MainFragment;
import com.ximalaya.ting.android.htc.fragment.play.PlayBarFragment;
import com.ximalaya.ting.android.htc.fragment.play.PlayFragment;
import com.ximalaya.ting.android.htc.service.LocalMediaServiceHtc;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;

/**
 * The launcher: the main tabs, the play bar, the page stack (ManageFragment) above them, and the
 * player page above all.
 */
public class MainActivity extends BaseFragmentActivity {
	private ManageFragment mManageFragment;
	private PlayFragment mPlayFragment;
	private View mPlayBar;
	private View mPlayLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before init and setContentView, so a close request that starts the activity tears
		// down without building any UI; the return skips everything below.
		if (exitIfAsked(getIntent())) {
			return;
		}
		((BaseApplication) getApplication()).init();
		setContentView(R.layout.act_main);
		mPlayBar = findViewById(R.id.play_bar_layout);
		mPlayLayout = findViewById(R.id.play_fragment_layout);
		mManageFragment = new ManageFragment();
		// The three fragments go in one transaction; pages pushed onto ManageFragment in
		// manage_layout cover the tabs in main_layout.
		getSupportFragmentManager().beginTransaction()
				.add(R.id.main_layout, new MainFragment())
				.add(R.id.manage_layout, mManageFragment)
				.add(R.id.play_bar_layout, new PlayBarFragment())
				.commit();
		XmPlayerManager.getInstance(getApplicationContext()).init();
		LocalMediaService.startLocalMediaService(getApplicationContext(), LocalMediaServiceHtc.class);
	}

	/** Keeps the play list for the play bar of the next start (HistoryManager.setHistoryPlayListToPlayer). */
	@Override
	protected void onPause() {
		super.onPause();
		// Runs on every pause, not just on exit, so the saved list is current however the process
		// ends.
		HistoryManager.getInstance(getApplicationContext()).savePlayList();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// An already running activity gets the close request here instead of onCreate; the result
		// is not needed because nothing follows.
		exitIfAsked(intent);
	}

	/** HtcReceiver's close action brings this activity up with exit_app. */
	private boolean exitIfAsked(Intent intent) {
		// A null intent or a missing extra (read as false) means a normal start.
		if (intent == null || !intent.getBooleanExtra(HTCConstants.EXIT_APP, false)) {
			return false;
		}
		// Playback and the service stop before exitApp, and finish closes this activity; true
		// tells onCreate to stop.
		XmPlayerManager.getInstance(getApplicationContext()).stop();
		LocalMediaService.stopLocalMediaService(getApplicationContext(), LocalMediaServiceHtc.class);
		((BaseApplication) getApplication()).exitApp();
		finish();
		return true;
	}

	/** A picker that a page started (BaseActivityLikeFragment.startActivityForResult) answers the page on top. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the top page gets the result; with an empty stack (null) nothing more is forwarded.
		Fragment page = mManageFragment.getCurrentFragment();
		if (page != null) {
			page.onActivityResult(requestCode, resultCode, data);
		}
	}

	public ManageFragment getManageFragment() {
		return mManageFragment;
	}

	/** The last page is closed: the shown tab resumes, so it shows what the pages changed. */
	@Override
	public void onResumeMy() {
		FragmentUtil.pauseOrResumeFragment(getSupportFragmentManager().findFragmentById(R.id.main_layout), false);
	}

	public Fragment startFragment(Class<?> className, Bundle bundle) {
		// Hides the player page first, or the new page would open underneath it.
		onbackPlayFragment();
		return mManageFragment.startFragment(className, bundle);
	}

	public void startFragment(Fragment fragment) {
		startFragment(fragment, 0, 0);
	}

	public void startFragment(Fragment fragment, int inAnim, int outAnim) {
		onbackPlayFragment();
		mManageFragment.startFragment(fragment, inAnim, outAnim);
	}

	public void showPlayFragment() {
		// Created once; commitAllowingStateLoss keeps a call made after the state is saved from
		// throwing, at the cost of the add possibly being lost on restore.
		if (mPlayFragment == null) {
			mPlayFragment = new PlayFragment();
			getSupportFragmentManager().beginTransaction().add(R.id.play_fragment_layout, mPlayFragment).commitAllowingStateLoss();
		}
		mPlayLayout.setVisibility(View.VISIBLE);
		hidePlayButton();
	}

	public void onbackPlayFragment() {
		// Acts only while the player page shows, so calls from startFragment otherwise leave the
		// play bar alone; the null check covers the close path, where setContentView never ran.
		if (mPlayLayout != null && mPlayLayout.getVisibility() == View.VISIBLE) {
			mPlayLayout.setVisibility(View.GONE);
			showPlayButton();
		}
	}

	public void showPlayButton() {
		setPlayBarVisible(true);
	}

	public void hidePlayButton() {
		setPlayBarVisible(false);
	}

	public void setPlayBarVisible(boolean visible) {
		// Null when onCreate returned early for a close request.
		if (mPlayBar != null) {
			mPlayBar.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public void onBackPressed() {
		if (mPlayLayout != null && mPlayLayout.getVisibility() == View.VISIBLE) {
			onbackPlayFragment();
		} else if (mManageFragment == null || !mManageFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}
}
