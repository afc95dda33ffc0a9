/*
 * Shows the user's collected albums followed by recommended albums they have not collected, all in
 * one adapter list that mixes String section labels with Album items. loadData reads the
 * collection from AlbumCollectManager off the UI thread and fills the list with a "我的收藏" label and
 * the albums. It then starts the recommendation request and the batch update-status request, and
 * both callbacks add to or mark the same adapter list. A change to the stored collection only sets
 * a flag, and onResume checks that flag to reload. Tapping a collected album writes any newer
 * update info back to the local store before the album page opens.
 */
package com.ximalaya.ting.android.htc.fragment.mine;

import android.os.Bundle;
import android.support.v4.util.LongSparseArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.IDataChangedCallback;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.adapter.CollectAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.LastUpTrack;
import com.ximalaya.ting.android.opensdk.model.album.RecommendCollectAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.UpdateBatch;
import com.ximalaya.ting.android.opensdk.model.album.UpdateBatchList;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectFragment extends BaseFragment2 implements IDataChangedCallback, AdapterView.OnItemClickListener {
	/**
	 * Section label added to the list data just before the recommended albums; the list holds such
	 * strings alongside Album objects.
	 */
	public static final String LABEL_RECOMMEND = "推荐收藏";
	private RefreshLoadMoreListView mListView;
	/**
	 * Handed to CollectAdapter; the code below reads and changes the list through
	 * mAdapter.getListData() and checks instanceof Album, because labels sit in the same list.
	 */
	private List<Object> mDataList = new ArrayList<Object>();
	private CollectAdapter mAdapter;
	/**
	 * Set by onDataChanged and cleared at the start of loadData; onResume reloads only while it is
	 * true.
	 */
	private boolean mNeedRefresh = false;
	public CollectFragment() {
		super(false, null);
	}

	@Override
	protected View getNoContentView() {
		View noContentView = View.inflate(getActivity(), R.layout.view_no_content, null);
		((TextView) noContentView.findViewById(R.id.textView1)).setText(R.string.no_collect);
		return noContentView;
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
		// Only pull-down refresh is enabled, and a pull reruns loadData.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mAdapter = new CollectAdapter(getActivity(), mDataList , this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			

			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				loadData();
			}
		});
		// Paired with the removal in onDestroyView, so the manager stops calling back once the
		// view is gone.
		AlbumCollectManager.getInstance(getActivity()).setOnDataChangedListener(this);
	}
	/**
	 * 将专辑已获取到的最新更新信息合并后，异步写回本地收藏数据
	 */
	private void updateAlbumLocalInfo(final Album album) {

		// Runs on a background task and always rewrites the album in the store, even when there is
		// no newer info to merge.
		new MyAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A null result skips the merge; otherwise the newer batch info is copied into the
				// album's last-track record.
				UpdateBatch newInfo = mAdapter.getIfUpdated(album);
				if (newInfo != null) {
					// An album with no last-track record gets an empty one, so the three fields
					// can be copied into it.
					if (album.getLastUptrack() == null) {
						album.setLastUptrack(new LastUpTrack());
					}
					album.getLastUptrack().setTrackId(newInfo.getTrackId());
					album.getLastUptrack().setTrackTitle(newInfo.getTrackTitle());
					album.getLastUptrack().setUpdatedAt(newInfo.getUpdateAt());
					// Drops this album's entry from the map built in loadUpdatedStatus, so the
					// same newer info is not applied again.
					mAdapter.getUpdatedInfo().remove(album.getId());
				}
				// The stored record is replaced by deleting the album and then putting the changed
				// copy back.
				AlbumCollectManager.getInstance(getActivity()).deleteAlbum(album);
				AlbumCollectManager.getInstance(getActivity()).putAlbum(album);
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				// The task can finish after the view is gone, so the redraw is guarded.
				if (canUpdateUi()) {
					mAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		AlbumCollectManager.getInstance(getActivity()).removeDataChangedListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads only if the collection changed while the page was away.
		if(mNeedRefresh){
			loadData();
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_COLLECTION);
		}
	}
	
	@Override
	protected void loadData() {
		
		// Cleared before the load, so a change made during the load sets it again and is not lost.
		mNeedRefresh = false;
		// Rows already shown stay visible (OK) during a reload; an empty list shows the loading
		// state instead.
		onPageLoadingCompleted(mAdapter.getCount()>0?BaseFragment.LoadCompleteType.OK:BaseFragment.LoadCompleteType.LOADING);
		new MyAsyncTask<Void, Void, List<Album>>() {

			@Override
			protected List<Album> doInBackground(Void... params) {
				return AlbumCollectManager.getInstance(getActivity()).getAlbumList();
			}

			@Override
			protected void onPostExecute(List<Album> result) {
				// The list is cleared only when results arrive, so a pull refresh keeps the old
				// rows until then.
				mAdapter.clear();
				// An empty collection adds no "我的收藏" label, and the final page state is left to
				// the loadRecommend callbacks.
				if (result!=null && !result.isEmpty()) {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
					mAdapter.getListData().add("我的收藏");
					mAdapter.getListData().addAll(result);
					mAdapter.notifyDataSetChanged();
				}
				// loadUpdatedStatus reads the album ids from the list as it stands at this call.
				loadRecommend(result);
					loadUpdatedStatus();
			}

		}.execute();
	}

	/**
	 * Either callback ends the pull-refresh animation; recommendations are appended after the
	 * collected albums.
	 */
	private void loadRecommend(List<Album> result) {
		CommonRequest.getRecommendCollect(new HashMap<String, String>(),
				new IDataCallBack<RecommendCollectAlbumList>() {

					@Override
					public void onSuccess(RecommendCollectAlbumList object) {
						if(canUpdateUi()){
							onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
							mListView.onRefreshComplete();
							if(object!=null&&object.getAlbumList()!=null &&!object.getAlbumList().isEmpty() ){
								// Recommended albums that are already collected are dropped; if
								// all of them are, no label is added.
								List<Album> filtered = getFilteredExists(object.getAlbumList());
								if (!filtered.isEmpty()) {
									mAdapter.getListData().add(LABEL_RECOMMEND);
									mAdapter.getListData().addAll(filtered);
									mAdapter.notifyDataSetChanged();
								}
							}
							else
							{
								// With no recommendations and no collected rows, the empty view
								// from getNoContentView is shown.
								if(mAdapter.getCount()<=0){
									onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
								}
							}
						}
					}

					@Override
					public void onError(int code, String message) {
						mListView.onRefreshComplete();
						// As with no recommendations: an empty collection shows the empty view.
						if (canUpdateUi() && mAdapter.getCount() <= 0) {
							onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
						}
					}
				});
	}
	
	/**
	 * Keeps, in their original order, the albums whose id the manager cannot find; for example,
	 * ids 5, 7 and 9 with 7 collected give [5, 9].
	 */
	private List<Album> getFilteredExists(List<Album> albums){
		List<Album> result = new ArrayList<Album>();
		AlbumCollectManager acm = AlbumCollectManager.getInstance(getActivity());
		for (Album a : albums){
			if (acm.getAlbum(a.getId()) == null)	result.add(a);
		}
		return result;
	}

	/**
	 * Builds a comma-joined list of the Album items with ids above 0, cutting the trailing comma;
	 * albums 12 and 34 send "12,34". Label strings are skipped.
	 */
	private void loadUpdatedStatus() {
		List<Object> albums = mAdapter.getListData();
		StringBuilder ids = new StringBuilder();
		for (Object o : albums) {
			if (o instanceof Album) {
				Album a = (Album)o;
				if(a.getId()>0l)
				ids.append(a.getId()).append(",");
			}
		}
		// When no album qualifies, no request is made and the adapter's update map stays as it
		// was.
		if (ids.length() > 0) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(DTransferConstants.ALBUM_IDS, ids.substring(0, ids.length() - 1));
			CommonRequest.getUpdateBatch(params, new IDataCallBack<UpdateBatchList>() {

				@Override
				public void onSuccess(UpdateBatchList object) {
					if (canUpdateUi()) {
						// Keyed by album id, this holds only batches newer than the album's stored
						// last track; a stored updatedAt of 1000 against a batch of 1500 is kept,
						// an equal one is not. Albums with no last-track record are never marked.
						LongSparseArray<UpdateBatch> map = new LongSparseArray<UpdateBatch>();
						if (object != null && object.getList() != null) {
							
							for (UpdateBatch b : object.getList()) {
								for (Object o : mAdapter.getListData()) {
									if (o instanceof Album) {
										Album a = (Album) o;
										if (a.getId() == b.getAlbumId()
												&& a.getLastUptrack() != null && a.getLastUptrack().getUpdatedAt() < b.getUpdateAt()) {
											map.put(b.getAlbumId(), b);
										}
									}
								}
							}
						}
						// Replaces the whole map each time; a response without a list leaves it
						// empty.
						mAdapter.setUpdatedInfo(map);
						mAdapter.notifyDataSetChanged();
					}
				}

				// A failed request leaves the previous update map in place.
				@Override
				public void onError(int code, String message) {

				}
			});
		}
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list_no_title;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (OneClickHelper.getInstance().onClick(view)) {
			List<Object> albums = mAdapter.getListData();
			// The position counts list header views, so they are subtracted to index into the list
			// data; label rows fail the instanceof check below.
			int index = position - mListView.getRefreshableView().getHeaderViewsCount();
			if (albums!=null &&index >= 0 && index < albums.size()) {
				Object o = albums.get(index);
				if (o != null && o instanceof Album) {
					if(mAdapter.isRecommendAlbumItem(index))
						ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_COLLECTION_RECOMMEND);
					else
						ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_COLLECTION_COLLECTED);
					
					Album a = (Album) o;
					// Only a collected album's stored record is brought up to date; a recommended
					// one is opened without being collected.
					if (!mAdapter.isRecommendAlbumItem(index))
						updateAlbumLocalInfo(a);
					Bundle args = new Bundle();
					// The album is passed to AlbumFragment as Gson JSON under the "album" key.
					args.putString("album", new Gson().toJson(a));
					startFragment(AlbumFragment.class, args);
				}
			}
		}
	}

	@Override
	public void onDataChanged() {
		// Only flags the change; the reload waits for onResume.
		mNeedRefresh = true;
	}
}
