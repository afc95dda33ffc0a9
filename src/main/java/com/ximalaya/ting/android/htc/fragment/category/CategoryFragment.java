/*
 * Lists the top-level categories; tapping one logs an event and opens CategoryContentFragment with
 * that category's id and name. loadData first starts an off-thread parse of the bundled
 * category.json, then requests the list from the server. Both results end in setDataForView, which
 * replaces the shared list in place. mHasServerData makes sure a local result that arrives late
 * never overwrites the server's list. An empty or failed server response loads the local file
 * again.
 */
package com.ximalaya.ting.android.htc.fragment.category;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ximalaya.ting.android.framework.util.FileUtil;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.adapter.category.CategoryAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.category.Category;
import com.ximalaya.ting.android.opensdk.model.category.CategoryList;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CategoryFragment extends BaseFragment2 {

	private ListView mListView;
	private CategoryAdapter mAdapter;
	/**
	 * The same list object is handed to CategoryAdapter, so setDataForView refills it in place
	 * rather than assigning a new one.
	 */
	private List<Category> mData = new ArrayList<Category>();
	/** Set once the server's categories are shown; the bundled ones then no longer replace them. */
	private boolean mHasServerData = false;

	@Override
	protected void initUi(Bundle savedInstanceState) {
		mListView = (ListView) findViewById(R.id.listview);
		mListView.setDividerHeight(1);

		mAdapter = new CategoryAdapter(getActivity(), mData);
		mAdapter.setOnCellClickListener(new CategoryAdapter.OnCellClickListener() {

			@Override
			public void onCellClick(int pos, Category model, View view) {
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_CATEGORY_CLICK, EventStatisticsIds.PARAM_KEY_CATEGORY, model.getCategoryName());
				// The category id is cast to int for newInstance.
				CategoryContentFragment fra = CategoryContentFragment.newInstance((int) model.getId(), model.getCategoryName());
				startFragment(fra);
			}
		});
		mListView.setAdapter(mAdapter);

	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Logs a view event each time the page becomes visible to the user.
		if (isVisibleToUser) {
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.FIND_CATEGORY);
		}
	}
	
	@Override
	protected void loadData() {
		if (canUpdateUi()) {
			onPageLoadingCompleted(LoadCompleteType.LOADING);

			// The local load starts before the request so the list can fill quickly; when both
			// finish, mHasServerData decides which one is kept.
			loadFromLocal();
			
			Map<String, String> params = new HashMap<String, String>();
			CommonRequest.getCategories(params, new IDataCallBack<CategoryList>() {
				@Override
				public void onSuccess(CategoryList data) {
					if (canUpdateUi()) {
						onPageLoadingCompleted(LoadCompleteType.OK);
						// An empty server result still ends the loading state, then falls back to
						// the bundled file.
						if (data == null || data.getCategories() == null || data.getCategories().isEmpty()) {
							loadFromLocal();
							return;
						}
						mHasServerData = true;
						setDataForView(data);
					}
				}

				@Override
				public void onError(int code, String message) {
					if (canUpdateUi()) {
						loadFromLocal();
					}
				}
			});
		}
	}

	private void setDataForView(CategoryList data) {
		if (data != null) {
			// A null or empty list is ignored, so the list already on screen stays.
			if (data.getCategories() == null || data.getCategories().isEmpty()) {
				return;
			}
			mData.clear();
			mData.addAll(data.getCategories());
			mAdapter.notifyDataSetChanged();
		}
	}

	private void loadFromLocal() {
		new MyAsyncTask<Void, Void, CategoryList>() {
			@Override
			protected CategoryList doInBackground(Void... params) {
				CategoryList result = new CategoryList();
				// Without an activity the asset cannot be read; the null result is dropped in
				// onPostExecute.
				if (mActivity == null) {
					result = null;
				}
				else{
					String content = FileUtil.readAssetFileData(mActivity.getApplicationContext(), "category.json");
					// Empty file content leaves the result without a category list.
					if(!TextUtils.isEmpty(content)){
						List<Category> list;
						list = new Gson().fromJson(content, new TypeToken<List<Category>>(){}.getType());
						result.setCategories(list);
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(CategoryList result) {
				// Dropped when there is no result, when the fragment can no longer update its
				// views, or when the server list is already shown.
				if (result == null || !canUpdateUi() || mHasServerData)
					return;

				onPageLoadingCompleted(LoadCompleteType.OK);
				setDataForView(result);
			}
		}.execute();
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list_no_title_no_refresh;
	}

}
