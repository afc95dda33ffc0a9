/*
 * Shows one ranking, either of tracks or of albums as chosen by the "type" argument, and pages
 * through it with the rank key passed as "key". loadData dispatches to loadTrack or loadAlbum, and
 * each is guarded by mIsLoading so a second request is not started while one is in progress. A
 * reply is applied from doAfterAnimation's callback, which fills the adapter and advances mPageId
 * while the reply's total page count exceeds it. A track rank reply is turned into an id list, and
 * a second batch request fetches the tracks that go into the adapter. While resumed, the fragment
 * listens to the player and redraws the track list on playback changes. A tap either plays the
 * track list from that row or opens the album.
 */
package com.ximalaya.ting.android.htc.fragment.finding;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.adapter.HolderAdapter;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.rank.RankAlbumAdaper;
import com.ximalaya.ting.android.htc.adapter.rank.RankTrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.ranks.RankAlbumList;
import com.ximalaya.ting.android.opensdk.model.ranks.RankTrackList;
import com.ximalaya.ting.android.opensdk.model.track.BatchTrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RankDetailFragment extends BaseListFragment2 implements IXmPlayerStatusListener {

	/**
	 * Values of the "type" argument. Only TYPE_TRACK is tested, and any other value gives the
	 * album adapter.
	 */
	public static final String TYPE_TRACK="track";
	public static final String TYPE_ALBUM="album";
	public static final String TYPE_ANCHOR="anchor";	

	/**
	 * Built in initUi from the arguments as a track or album adapter. It stays null when no
	 * arguments were passed.
	 */
	private HolderAdapter mAdapter;
	private RefreshLoadMoreListView mListView;
	
	/**
	 * Next rank page, starting at 1. It grows while the reply's total page count is larger.
	 */
	private int mPageId = 1; 
	private String mKey;
	private String mTitle;
	private String mType;
	/**
	 * Set when a rank request starts, and cleared on its error or when its reply is applied, so an
	 * onMore arriving during a request is ignored.
	 */
	private boolean mIsLoading;
	private static final int PAGE_SIZE = 40;
	
	public RankDetailFragment() {		
		super(true, null);
	}

	public RankDetailFragment(boolean canSlided, SlideView.IOnFinishListener callback) {		
		super(canSlided, callback);
	}
	
	private boolean isTrack(){
		return TYPE_TRACK.equals(mType);
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		Bundle  bundle = this.getArguments();		
		mListView = (RefreshLoadMoreListView)findViewById(R.id.listview);
		// Pads the list bottom by bottom_bar_height. With clipping off, rows scroll into that
		// padding rather than being cut off at its edge.
		mListView.getRefreshableView().setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.bottom_bar_height));
		mListView.getRefreshableView().setClipToPadding(false);
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
	
		if(bundle!=null){
			mKey = bundle.getString("key");
			mTitle = bundle.getString("title");
			mType = bundle.getString("type");
			if(isTrack()){
				mAdapter = new RankTrackAdapter(getActivity(), new ArrayList<>(), this);
			}else{
				mAdapter = new RankAlbumAdaper(getActivity(), new ArrayList<>(), this);
			}
			mListView.setAdapter(mAdapter);
		}	 
		// Falls back to the fixed heading when no title was passed.
		setTitle(TextUtils.isEmpty(mTitle)?"榜单":mTitle);
		mListView.setOnItemClickListener(this);
		mListView.setOnRefreshLoadMoreListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Registered only while resumed, paired with the removal in onPause. The redraw catches
		// playback changes made while the fragment was paused.
		XmPlayerManager.getInstance(this.getActivity()).addPlayerStatusListener(this);
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {		
		XmPlayerManager.getInstance(this.getActivity()).removePlayerStatusListener(this);
		super.onPause();
	}
	
	@Override
	public void onRefresh() {
	}
	
	@Override
	public void onMore() {
		this.loadData();
	}

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (OneClickHelper.getInstance().onClick(view)) {
			position -= mListView.getRefreshableView().getHeaderViewsCount();
			if (position >= 0 && position < mAdapter.getCount()) {
				if(isTrack()){
					// Plays from the tapped index within the full track list the adapter holds.
					PlayTools.playList(getActivity(), ((RankTrackAdapter)mAdapter).getListData() , position);
				}else{
					toAlbum(mAdapter.getItem(position),view);
				}				
			}
		}
	}
	
	private void toAlbum(Object item, View view){
		if(item instanceof Album){
			Album album = (Album) item;
			Bundle args = new Bundle();
			// The album is passed as a Gson JSON string under the key "album".
			args.putString("album", new Gson().toJson(album));
			this.startFragment(AlbumFragment.class, args);
		}
	}
	
	@Override
	protected void getListData(int pageId, Map<String, Object> data) {
		
	}
	@Override
	protected void loadData() {
		if(isTrack()){
			loadTrack();
		}else {
			loadAlbum();
		}
	}
	
	
	private void loadTrack() {
		if(!mIsLoading){
			mIsLoading = true;			
			Map<String, String> params = new HashMap<String, String>();
			params.put(DTransferConstants.RANK_KEY, mKey);
			params.put(DTransferConstants.PAGE, mPageId + "");
			params.put(DTransferConstants.PAGE_SIZE, PAGE_SIZE+ "");

			CommonRequest.getRankTrackList(params, new IDataCallBack<RankTrackList>() {

				@Override
				public void onSuccess(final RankTrackList object) {
					if (canUpdateUi()) {
						// setTrackData runs only from onReady, so mIsLoading stays set until the
						// reply is actually applied.
						RankDetailFragment.this.doAfterAnimation(new IHandleOk() {
							
							@Override
							public void onReady() {
								setTrackData(object);
							}
						});
					}
				}

				@Override
				public void onError(int code, String message) {
					// Clearing the flag lets the next onMore ask for the same page again, since
					// mPageId did not move.
					mIsLoading = false;
					showLoadError();
				}
			});					
		}		
	}
	
	private void setAlbumData(RankAlbumList object){
		mIsLoading = false;
		if (canUpdateUi()) {
			// OK is reported first and then replaced by NOCONTENT when the reply holds no albums.
			onPageLoadingCompleted(LoadCompleteType.OK);
			if (mPageId == 1) {
				// Page 1 replaces whatever rows the adapter already holds.
				mAdapter.clear();
			}
			if (object == null || object.getRankAlbumList() == null || object.getRankAlbumList().isEmpty()) {								
				onPageLoadingCompleted(LoadCompleteType.NOCONTENT);				
				mListView.onRefreshComplete();
			} else {
				mAdapter.getListData().addAll(object.getRankAlbumList());
				mAdapter.notifyDataSetChanged();
				// With totalPage 3, a reply for page 1 keeps loading enabled and moves to page 2.
				// After page 3 the list reports that there is no more.
				if(object.getTotalPage()>mPageId){
					mListView.onRefreshComplete(true);
					mPageId++;	
				}else{
					mListView.onRefreshComplete(false);	
				}
								
			}
		}
	}
	
	private void setTrackData(RankTrackList object){
		mIsLoading = false;
		if (canUpdateUi()) {
			onPageLoadingCompleted(LoadCompleteType.OK);
			if (mPageId == 1) {
				mAdapter.clear();
			}
			if (object == null || object.getTrackList() == null || object.getTrackList().isEmpty()) {								
				onPageLoadingCompleted(LoadCompleteType.NOCONTENT);
				mListView.onRefreshComplete();
			} else {
				if(object.getTrackList().size(  ) > 0) {
					// fetch full track details for the ranked ids in one batch request
					Map<String, String> specificParams = new HashMap<String, String>();
					StringBuffer sb = new StringBuffer();
					// Builds a comma-separated id string; ids 11 and 12 give "11,12,", and the
					// substring drops the trailing comma. The size check above keeps the buffer
					// non-empty.
					for (int i = 0;i<object.getTrackList().size();i++) {
						sb.append(object.getTrackList().get(i).getDataId() + ",");
					}
					String ids = sb.substring(0, sb.length()-1);
					specificParams.put(DTransferConstants.TRACK_IDS, ids);
					// Captures the page that was asked for, because mPageId is advanced below
					// without waiting for the batch reply.
					final int page = mPageId;
					CommonRequest.getBatchTracks(specificParams, new IDataCallBack<BatchTrackList>() {
						
						@Override
						public void onSuccess(BatchTrackList object) {
							mAdapter.addListData(object.getTracks());
						}
						
						@Override
						public void onError(int code, String message) {
							// The page's rows never came: it is asked for again, and the failure
							// shown, as for a failed rank reply.
							mPageId = page;
							showLoadError();
						}
					});
				} 
				// Paging moves on as soon as the rank reply is handled, in the same way as for
				// albums; the batch error path above sets it back.
				if(object.getTotalPage()>mPageId){
					mListView.onRefreshComplete(true);
					mPageId++;	
				}else{
					mListView.onRefreshComplete(false);	
				}
								
			}
		}
	}
	
	private void loadAlbum() {
		if(!mIsLoading){
			mIsLoading = true;			
			Map<String, String> params = new HashMap<String, String>();
			params.put(DTransferConstants.RANK_KEY, mKey);
			params.put(DTransferConstants.PAGE, mPageId + "");
			params.put(DTransferConstants.PAGE_SIZE, PAGE_SIZE+ "");

			CommonRequest.getRankAlbumList(params, new IDataCallBack<RankAlbumList>() {

				@Override
				public void onSuccess(final RankAlbumList object) {
					if (canUpdateUi()) {
						RankDetailFragment.this.doAfterAnimation(new IHandleOk() {
							
							@Override
							public void onReady() {
								setAlbumData(object);
							}
						});
					}
				}

				@Override
				public void onError(int code, String message) {
					mIsLoading = false;
					showLoadError();
				}
			});					
		}		
	}

	/**
	 * A failed reply: the first page shows the network error view, a later page a toast, and the
	 * list stays ready to ask again.
	 */
	private void showLoadError() {
		if (canUpdateUi()) {
			if (mPageId == 1) {
				mAdapter.clear();
				mListView.onRefreshComplete(true);
				mListView.setHasMoreNoFooterView(false);
				onPageLoadingCompleted(LoadCompleteType.NETWOEKERROR);
			} else {
				showToastShort(R.string.net_error);
				mListView.onRefreshComplete(true);
			}
		}
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list;
	}

	@Override
	public void onPlayStart() {
		notifyAdapter();
	}

	@Override
	public void onPlayPause() {
		notifyAdapter();
	}

	@Override
	public void onPlayStop() {
		notifyAdapter();
	}

	@Override
	public void onSoundPlayComplete() {
		notifyAdapter();
	}

	@Override
	public void onSoundPrepared() {
		
	}

	@Override
	public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
		notifyAdapter();
	}

	@Override
	public void onBufferingStart() {
		
	}

	@Override
	public void onBufferingStop() {
		
	}

	@Override
	public void onBufferProgress(int progress) {
		
	}

	@Override
	public void onPlayProgress(int currPos, int duration) {
		
	}

	@Override
	public boolean onError(XmPlayerException exception) {
		notifyAdapter();
		return false;
	}

	private void notifyAdapter() {
		// Only the track adapter is redrawn on player events. Album rows are left as they are.
		if(isTrack()){
			if(mAdapter != null){
				mAdapter.notifyDataSetChanged();
			}
		}
	}
}
