/*
 * Shows an album's title and intro, passed in as the "title" and "intro" arguments that
 * AlbumFragment's intro tap sends; nothing is fetched, so loadData is empty.
 */
package com.ximalaya.ting.android.htc.fragment.album;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;

/**
 * 专辑介绍
 */
public class AlbumIntroFragment extends BaseFragment2{

	private String title;

	private String intro;

	public AlbumIntroFragment() {
		super(true, null);
	}

	public AlbumIntroFragment(boolean canSiled, SlideView.IOnFinishListener callbackFinish) {
		super(canSiled, callbackFinish);
	}

	@Override
	protected View getLoadingView() {
		return null;
	}

	@Override
	protected View getNoContentView() {
		return null;
	}

	@Override
	protected void initUi(Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle!=null) {
			title = bundle.getString("title");
			intro = bundle.getString("intro");
		}
		TextView title_tv = (TextView) findViewById(R.id.title_tv);
		TextView intro_title = (TextView) findViewById(R.id.intro_title);
		TextView intro_tv = (TextView) findViewById(R.id.short_intro);
		// A missing title shows the placeholder 专辑名称 in the top bar but leaves the intro heading
		// empty; a missing intro leaves the text empty.
		title_tv.setText(title==null?"专辑名称":title);
		intro_title.setText(title==null?"":title);
		intro_tv.setText(intro==null?"":intro);
	}

	@Override
	protected void loadData() {
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.album_intro;
	}

}
