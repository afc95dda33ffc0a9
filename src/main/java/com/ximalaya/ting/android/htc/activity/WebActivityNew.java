package com.ximalaya.ting.android.htc.activity;

import android.content.Intent;
import android.os.Bundle;

import com.ximalaya.ting.android.framework.activity.BaseFragmentActivity;
import com.ximalaya.ting.android.htc.fragment.web.WebFragment;

/**
 * Shows a web page outside the page stack: hosts a WebFragment with the intent's extras.
 */
public class WebActivityNew extends BaseFragmentActivity {
	private WebFragment mWebFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		Bundle args = new Bundle();
		// Only these three extras are passed on. A missing URL is passed as null, and both flags
		// default to false.
		args.putString(WebFragment.EXTRA_URL, intent.getStringExtra(WebFragment.EXTRA_URL));
		args.putBoolean(WebFragment.SHOW_SHARE_BTN, intent.getBooleanExtra(WebFragment.SHOW_SHARE_BTN, false));
		args.putBoolean(WebFragment.IS_EXTERNAL_URL, intent.getBooleanExtra(WebFragment.IS_EXTERNAL_URL, false));
		mWebFragment = new WebFragment();
		mWebFragment.setArguments(args);
		// Placed in the window's content view; the activity sets no layout of its own.
		getSupportFragmentManager().beginTransaction().add(android.R.id.content, mWebFragment).commit();
	}

	/** Back goes through the page's history first; with none left the activity closes. */
	@Override
	public void onBackPressed() {
		if (!mWebFragment.onBackPressedFragment()) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result goes on to the web page, whatever the request code.
		mWebFragment.onActivityResult(requestCode, resultCode, data);
	}
}
