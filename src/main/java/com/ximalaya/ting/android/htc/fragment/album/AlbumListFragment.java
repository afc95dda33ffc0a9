/*
 * Shows one of three album lists, chosen by the "type" argument that the factory methods set.
 * loadData builds the query for that type and sends one CommonRequest; every answer goes through
 * onLoadSuccess or onLoadFailure, which clear the loading flag and update the adapter. Only the
 * category list pages: mPageId moves ahead when the server reports more pages, and a refresh sets
 * it back to 1 so the next answer replaces the rows. A call that comes while a request is in
 * flight is dropped.
 */
package com.ximalaya.ting.android.htc.fragment.album;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.album.AlbumAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.AlbumList;
import com.ximalaya.ting.android.opensdk.model.album.RelativeAlbums;
import com.ximalaya.ting.android.opensdk.model.banner.BannersContentList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of albums: those of a category and tag (paged), those related to an album, or those of
 * a banner. A tap opens the album page.
 */
public class AlbumListFragment extends BaseListFragment2 {
	/**
	 * Type codes are stored under "type" in the arguments and are also handed to AlbumAdapter.
	 */
	private static final int TYPE_CATEGORY = 1;
	private static final int TYPE_RELATIVE = 2;
	private static final int TYPE_FOCUS = 3;
	/**
	 * Used only by the category request; the other two lists come in one answer.
	 */
	private static final int PAGE_SIZE = 20;

	private RefreshLoadMoreListView mListView;
	private AlbumAdapter mAdapter;
	private int mType;
	/**
	 * The 1-based page the next category request asks for.
	 */
	private int mPageId = 1;
	private boolean mIsLoading = false;

	public AlbumListFragment() {
		super(true, null);
	}

	/** showTitle shows the title bar (opened as a page); canSlide lets the page slide away. */
	public static AlbumListFragment newInstanceCategoryDetail(long categoryId, String tagName, boolean showTitle, boolean canSlide) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", TYPE_CATEGORY);
		// Ids are kept as strings because loadData puts them straight into the String query map.
		bundle.putString(DTransferConstants.CATEGORY_ID, "" + categoryId);
		bundle.putString(DTransferConstants.TAG_NAME, tagName);
		bundle.putString("title", tagName);
		bundle.putBoolean("show_title", showTitle);
		bundle.putBoolean("can_slide", canSlide);
		return newInstance(bundle);
	}

	public static AlbumListFragment newInstanceRelative(long albumId) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", TYPE_RELATIVE);
		bundle.putString(DTransferConstants.ALBUM_ID, "" + albumId);
		bundle.putString("title", "相关专辑");
		return newInstance(bundle);
	}

	public static AlbumListFragment newInstanceFocus(int contentType, long bannerId, String title) {
		Bundle bundle = new Bundle();
		bundle.putInt("type", TYPE_FOCUS);
		bundle.putString("banner_id", "" + bannerId);
		bundle.putString("banner_content_type", "" + contentType);
		bundle.putString("title", title);
		return newInstance(bundle);
	}

	private static AlbumListFragment newInstance(Bundle bundle) {
		AlbumListFragment fra = new AlbumListFragment();
		fra.setArguments(bundle);
		return fra;
	}

	@Override
	protected void initUi(Bundle savedInstanceState) {
		Bundle args = getArguments();
		mType = args.getInt("type");
		// Defaults to true, so the relative and focus lists, whose factories set neither flag,
		// show a title bar and can slide.
		if (args.getBoolean("show_title", true)) {
			findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
			String title = args.getString("title");
			setTitle(TextUtils.isEmpty(title) ? "专辑" : title);
		} else {
			findViewById(R.id.top_layout).setVisibility(View.GONE);
		}
		setSlideAble(args.getBoolean("can_slide", true));

		mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
		// The bottom padding of bottom_bar_height, with clipToPadding off, lets the last row
		// scroll clear of a bar of that height while rows still draw beneath it.
		mListView.getRefreshableView().setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
		mListView.getRefreshableView().setClipToPadding(false);
		mAdapter = new AlbumAdapter(getActivity(), new ArrayList<Object>(), this, mType);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshLoadMoreListener(this);
	}

	@Override
	protected void loadData() {
		// Cleared only in onLoadSuccess and onLoadFailure, so refresh or load-more taps during a
		// request do nothing.
		if (mIsLoading) return;
		mIsLoading = true;
		Bundle args = getArguments();
		Map<String, String> params = new HashMap<String, String>();
		if (mType == TYPE_CATEGORY) {
			params.put(DTransferConstants.CATEGORY_ID, args.getString(DTransferConstants.CATEGORY_ID));
			params.put(DTransferConstants.TAG_NAME, args.getString(DTransferConstants.TAG_NAME));
			params.put(DTransferConstants.CALC_DIMENSION, "1");
			// Example: the first load asks page 1; if the answer has totalPage 3, hasMore is true
			// and mPageId becomes 2, and the next onMore asks page 2; on page 3, 3 > 3 is false
			// and the page stays.
			params.put(DTransferConstants.PAGE, "" + mPageId);
			params.put(DTransferConstants.PAGE_SIZE, "" + PAGE_SIZE);
			CommonRequest.getAlbums(params, new IDataCallBack<AlbumList>() {
				@Override
				public void onSuccess(AlbumList object) {
					// hasMore compares with mPageId at answer time, which is the page just
					// requested because only onLoadSuccess changes it.
					onLoadSuccess(object == null ? null : object.getAlbums(), object != null && object.getTotalPage() > mPageId);
				}

				@Override
				public void onError(int code, String message) {
					onLoadFailure();
				}
			});
		} else if (mType == TYPE_RELATIVE) {
			params.put(DTransferConstants.ALBUM_ID, args.getString(DTransferConstants.ALBUM_ID));
			CommonRequest.getRelativeAlbums(params, new IDataCallBack<RelativeAlbums>() {
				@Override
				public void onSuccess(RelativeAlbums object) {
					// The related list is not paged, so load-more is switched off.
					onLoadSuccess(object == null ? null : object.getRelativeAlbumList(), false);
				}

				@Override
				public void onError(int code, String message) {
					onLoadFailure();
				}
			});
		} else {
			// The else branch serves TYPE_FOCUS and any other type value.
			params.put("banner_id", args.getString("banner_id"));
			params.put(DTransferConstants.BANNER_CONTENT_TYPE, args.getString("banner_content_type"));
			CommonRequest.getBannersContentList(params, new IDataCallBack<BannersContentList>() {
				@Override
				public void onSuccess(BannersContentList object) {
					onLoadSuccess(object == null ? null : object.getAlbumList(), false);
				}

				@Override
				public void onError(int code, String message) {
					onLoadFailure();
				}
			});
		}
	}

	private void onLoadSuccess(List<Album> albums, boolean hasMore) {
		mIsLoading = false;
		// The flag is cleared before this check, so a view that went away does not block later
		// loads.
		if (!canUpdateUi()) return;
		// On a refresh the old rows stay until the answer comes; a failed refresh keeps them.
		if (mPageId == 1) {
			mAdapter.clear();
		}
		// An empty answer shows the no-content page only when nothing is listed yet, turns
		// load-more off and leaves mPageId as it is.
		if (albums == null || albums.isEmpty()) {
			if (mAdapter.getCount() == 0) {
				onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
			}
			mListView.onRefreshComplete(false);
			return;
		}
		onPageLoadingCompleted(LoadCompleteType.OK);
		// Copied into a List<Object> because the adapter holds rows of that type.
		mAdapter.addListData(new ArrayList<Object>(albums));
		if (hasMore) {
			mPageId++;
		}
		mListView.onRefreshComplete(hasMore);
	}

	private void onLoadFailure() {
		mIsLoading = false;
		if (!canUpdateUi()) return;
		// With no rows the whole page shows the network error, otherwise a toast; mPageId is
		// unchanged and load-more stays on (true), so the next onMore retries the same page.
		if (mAdapter.getCount() == 0) {
			onPageLoadingCompleted(LoadCompleteType.NETWOEKERROR);
		} else {
			showToastShort(R.string.net_error);
		}
		mListView.onRefreshComplete(true);
	}

	@Override
	public void onRefresh() {
		// Resets the page before loading; the page-1 answer then clears the old rows.
		mPageId = 1;
		loadData();
	}

	@Override
	public void onMore() {
		// Asks for mPageId, which onLoadSuccess has already moved to the next page.
		loadData();
	}

	@Override
	protected void getListData(int pageSize, Map<String, Object> params) {
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A false answer drops the tap, so a quick double tap does not open the album twice.
		if (!OneClickHelper.getInstance().onClick(view)) return;
		// List positions count header views; with one header, position 1 is adapter row 0.
		position -= mListView.getRefreshableView().getHeaderViewsCount();
		if (position >= 0 && position < mAdapter.getCount() && mAdapter.getItem(position) instanceof Album) {
			Bundle args = new Bundle();
			// The album goes to AlbumFragment as a Gson JSON string under "album".
			args.putString("album", new Gson().toJson(mAdapter.getItem(position)));
			startFragment(AlbumFragment.class, args);
		}
	}

	@Override
	public void onClick(View v) {
	}
}
