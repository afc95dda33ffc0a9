/*
 * Abstract base for list screens. It adds to BaseFragment2 the refresh and load-more, click and
 * item-click listener contracts, plus a getListData hook that subclasses implement. The hook takes
 * a page size and a parameter map, and subclasses must supply the slide flag and finish listener.
 */
package com.ximalaya.ting.android.htc.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.IRefreshLoadMoreListener;

import java.util.Map;

public abstract class BaseListFragment2 extends BaseFragment2 implements IRefreshLoadMoreListener,View.OnClickListener,AdapterView.OnItemClickListener{

	public BaseListFragment2(boolean canSiled, SlideView.IOnFinishListener onFinishListener) {
		super(canSiled, onFinishListener);
	}
	protected abstract void getListData(int pageSize,Map<String, Object> params);
}
