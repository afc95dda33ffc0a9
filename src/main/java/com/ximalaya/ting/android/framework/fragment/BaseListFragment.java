/*
 * Base for list pages, built only through the slide-capable constructor. It joins BaseFragment
 * with the refresh and load-more, click and item-click listener roles. Subclasses fetch a page of
 * data through getListData, given a page number and request parameters.
 */
package com.ximalaya.ting.android.framework.fragment;

import android.view.View;
import android.widget.AdapterView;

import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.IRefreshLoadMoreListener;

import java.util.Map;

/**
 * 列表的PageFragment都要继承自此类
 * 
 */

public abstract class BaseListFragment extends BaseFragment implements
		IRefreshLoadMoreListener, View.OnClickListener, AdapterView.OnItemClickListener {
	public BaseListFragment(boolean canSiled,
			final SlideView.IOnFinishListener onFinishListener) {
		super(canSiled, onFinishListener);
	}

	/**
	 * 子类需要覆盖这个方法，获取listview数据
	 * @param pageNo 页码数
	 * @param params 请求参数
	 */
	protected abstract void getListData(int pageNo, Map<String, Object> params);
}
