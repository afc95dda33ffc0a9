/*
 * Lists the tracks in the player's current play list, keeps the playing row updated, and pages
 * earlier or later tracks in when asked. While the fragment is resumed or visible, resumeMe
 * registers it with the player as status listener and play-list-change callback and hooks the
 * current downloader; pauseMe undoes all three. loadData rebuilds the adapter from the player's
 * list once any running animation ends. A pull from the top or the load-more footer asks the
 * player for the previous or next page, and the answer arrives later through onDataReady or
 * onError. Track switches and download starts redraw single rows instead of rebuilding the list.
 */
package com.ximalaya.ting.android.htc.fragment.play;

import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.ViewUtil;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.play.PlayListAdapter;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmDataCallback;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlayListFragment extends BaseListFragment2 implements IXmPlayerStatusListener, IXmDataCallback{
	private RefreshLoadMoreListView mListView;
	private PlayListAdapter mAdapter;
	/**
	 * Track last seen as playing. resumeMe reloads only when the player's current sound differs
	 * from it, and uses it to bring its row back on screen.
	 */
	private Track mCurTrack;
	/**
	 * Downloader the listener was added to in resumeMe; pauseMe removes the listener from this
	 * same instance.
	 */
	private Downloader downloader;
	
	public PlayListFragment(){
		super(false, null);
	}
	
	public PlayListFragment(boolean canSlided, SlideView.IOnFinishListener callbackFinish) {
		super(canSlided, callbackFinish);
	}

	@Override
	protected View getLoadingView() {
		return null;
	}

	@Override
	protected View getNoContentView() {
		View noContentView = View.inflate(getActivity(), R.layout.view_no_content, null);
		TextView txt = (TextView) noContentView.findViewById(R.id.textView1);
		txt.setTextColor(Color.parseColor("#99FFFFFF"));
		txt.setText(R.string.no_track_playing);
		return noContentView;
	}

	@Override
	protected View getNetworkErrorView() {
		return null;
	}

	@Override
	protected void initUi(Bundle savedInstanceState) {
		// Nothing loads on creation; resumeMe loads once the player reports a current track.
		setShallLoadDataInit(false);
		
		mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
		// Only the top pull is enabled. Later pages come through onMore instead.
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mListView.getRefreshableView().setBackgroundResource(R.color.transparent);
		mAdapter = new PlayListAdapter(getActivity(), new ArrayList<Track>());
		mListView.setAdapter(mAdapter);
		mListView.setFooterTextViewColor(Color.parseColor("#99FFFFFF"));
		mListView.setOnItemClickListener(this);
		
		findViewById(R.id.tv_sort).setOnClickListener(this);

		mListView.setOnRefreshLoadMoreListener(this);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When scrolling stops at the top, the list enters its refreshing state without
				// scrolling, so reaching the top requests earlier tracks just as a pull does. Once
				// onDataReady sets the mode to DISABLED, this check fails and nothing more is
				// requested.
				if (scrollState == SCROLL_STATE_IDLE && PullToRefreshBase.Mode.PULL_FROM_START.equals(mListView.getMode())) {
					if (view.getFirstVisiblePosition() <= mListView.getRefreshableView().getHeaderViewsCount()) {
						mListView.setRefreshing(false);
					}
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		resumeMe();
	}

	private void resumeMe() {
		downloader = Downloader.getCurrentInstance();
		if (downloader != null) {
			downloader.addDownLoadListener(mDownloadCallback);
		}
		
		if(mCurTrack != null){
			// Keeps the last known playing row on screen when returning. The list itself is not
			// refreshed at this point.
			ViewUtil.setSelectionIfOutScreen(mListView.getRefreshableView(), mAdapter.indexOf(mCurTrack));
		}
		
		XmPlayerManager manager = XmPlayerManager.getInstance(getActivity());
		manager.addPlayerStatusListener(this);
		manager.setPlayListChangeListener(this);
		PlayableModel curModel = manager.getCurrSound();
		// A non-Track sound, or the same track as before, leaves the list as it is.
		if (curModel != null && curModel instanceof Track){
			if(!curModel.equals(mCurTrack)){
				mCurTrack = (Track) curModel;
				loadData();
			}
		}		
	}

	@Override
	public void onPause() {
		super.onPause();
		pauseMe();
	}
	
	private void pauseMe(){
		// The instance the listener was added to at resume, even if the current one changed since.
		Downloader downloader = this.downloader;
		if(downloader != null)
			downloader.removeDownLoadListener(mDownloadCallback);
		XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
		XmPlayerManager.getInstance(getActivity()).setPlayListChangeListener(null);
	}

	@Override
	protected void getListData(int pageId, Map<String, Object> maps) {

	}

	@Override
	protected void loadData() {
		// Runs after the fragment's animation. A null or empty player list shows the no-content
		// view. Otherwise the adapter is replaced wholesale and the top pull is re-enabled,
		// because onDataReady may have turned it off.
		doAfterAnimation(new IHandleOk() {
			@Override
			public void onReady() {
				List<Track> playList = XmPlayerManager.getInstance(getActivity()).getPlayList();
				if (playList != null && !playList.isEmpty()) {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
					mAdapter.clear();
					mAdapter.addListData(playList);
					mListView.onRefreshComplete(true);
					mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				} else {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
				}
			}
		});
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_play_list;
	}

	@Override
	public void onPlayStart() {

	}
	@Override
	public void onPlayPause() {

	}
	@Override
	public void onPlayStop() {

	}
	@Override
	public void onSoundPlayComplete() {

	}
	@Override
	public void onSoundPrepared() {

	}
	@Override
	public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
		// If the view cannot be touched or the sound is not a Track, it falls back to a full
		// rebuild, which loadData defers anyway.
		if(!canUpdateUi() || !(curModel instanceof Track)){
			loadData();
			return;
		}
		Track curTrack = (Track)curModel;
		// A track already listed only needs its own row and the previous track's row redrawn;
		// moving from row 3 to row 4 redraws just those two. An unknown track means the player's
		// list changed, so the list is rebuilt.
		if(mAdapter.containItem(curTrack)){
			updateViewItem(curTrack);
			if(lastModel != null && lastModel instanceof Track)
				updateViewItem((Track)lastModel);
		} else {
			loadData();
		}
	}
	
	/**
	 * Updates the adapter's copy of the track and redraws the row view currently attached at that
	 * index, without notifying the whole list.
	 */
	private void updateViewItem(Track track){
		int pos = mAdapter.indexOf(track);
		View view = ViewUtil.getItemView(mListView.getRefreshableView(), pos);
		mAdapter.updateItem(track);
		mAdapter.updateViewItem(view, pos);
	}
	@Override
	public void onBufferingStart() {

	}
	@Override
	public void onBufferingStop() {

	}
	@Override
	public void onBufferProgress(int percent) {

	}
	@Override
	public void onPlayProgress(int currPos, int duration) {

	}
	@Override
	public boolean onError(XmPlayerException exception) {
		return false;
	}
	
	@Override
	public void onRefresh() {
		// Asks the player for the tracks before those already loaded. The answer is handled by the
		// prepending branch of onDataReady.
		XmPlayerManager.getInstance(getActivity()).getPrePlayList();
	}
	
	@Override
	public void onMore() {
		XmPlayerManager.getInstance(getActivity()).getNextPlayList();
	}
	
	@Override
	public void onClick(View view) {
		// Repeated taps that OneClickHelper rejects are ignored. Every accepted click reloads the
		// list, not only the sort button.
		if(!OneClickHelper.getInstance().onClick(view))
			return;
		if(view.getId() == R.id.tv_sort){
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_SOUNDLIST_SORT);
			// Reorders the player's own list; the loadData below then shows the new order.
			XmPlayerManager.getInstance(getActivity()).permutePlayList();
		}
		
		loadData();
	}
	
	/**
	 * Only the start of a download task is handled: it redraws that track's row.
	 */
	private IDataCallback mDownloadCallback = new IDataCallback() {
		@Override
		public void onDownloadProgress(Track track) {
		}
		@Override
		public void onCancel(Track track) {
		}
		@Override
		public void onComplete(Track track) {
		}
		@Override
		public void onDelete() {
		}
		@Override
		public void onError(Track track) {
		}
		@Override
		public void onStartNewTask(Track track) {
			updateViewItem(track);
		}
		@Override
		public void onUpdateTrack(Track track) {
		}
	};
		
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row positions include list headers; with one header, position 1 is play-list index 0.
		// The index must be below the player's list size, so taps on headers or the footer do
		// nothing.
		int index = position - mListView.getRefreshableView().getHeaderViewsCount();
		XmPlayerManager xmp = XmPlayerManager.getInstance(getActivity());
		if(index >= 0 && index + 1 <= xmp.getPlayListSize()){
			PlayTools.play(getActivity(), index);
		}
	}

	@Override
	public IBinder asBinder() {
		return null;
	}

	@Override
	public void onDataReady(final List<Track> list, final boolean hasMore,
			final boolean isNextPage) throws RemoteException {
		// Answers are dropped once the activity is gone; the work is then moved to the UI thread.
		if(getActivity() == null || getActivity().isFinishing())
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(mListView == null)
					return;
				// Posted to the list so it runs after pending layout. canUpdateUi is checked again
				// because the fragment may have detached in the meantime.
				mListView.post(new Runnable(){
					@Override
					public void run() {
						if(!canUpdateUi())
			        		return;
						// An empty answer still ends the refresh animation, in either direction.
						if(list == null || list.isEmpty()){
							mListView.onRefreshComplete();
						}
						// Next pages are appended, and the footer stays active only while hasMore
						// is true.
						if(isNextPage){
							if(list != null){
				        		mAdapter.addListData(list);      
				        	}
							mListView.onRefreshComplete(hasMore);
						} else {
							// Earlier pages go in ahead of the current rows, followed by a single
							// notify.
							if(list != null && !list.isEmpty()){
								if(mAdapter.getCount() > 0){
									mAdapter.getListData().addAll(0, list);
								} else {
									mAdapter.addListDataWithoutNotify(list);
								}
								mAdapter.notifyDataSetChanged();
							}
							mListView.onRefreshComplete();
							// Selects the row that was first before the insert, so the view does
							// not jump. With one header and 20 new tracks, selection 21 is the old
							// first track.
							if(list != null && list.size() > 0)
								mListView.getRefreshableView().setSelection(mListView.getRefreshableView().getHeaderViewsCount() + list.size());
							// When there are no more earlier tracks, the top pull is switched off,
							// which also stops the idle-at-top refresh in the scroll listener.
							mListView.setMode(hasMore ? PullToRefreshBase.Mode.PULL_FROM_START : PullToRefreshBase.Mode.DISABLED);
						}
					}
				});
			}
		});
	}

	@Override
	public void onError(final int code, final String message, boolean isNextPage)
			throws RemoteException {
		if(getActivity() == null || getActivity().isFinishing())
			return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Page-request failures show the player's message as a short toast while the view
				// is usable.
				if(!canUpdateUi())
					return;
				showToastShort(message);
			}
		});
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible logs the event and registers like onResume. Becoming hidden runs the
		// full onPause, which unregisters through pauseMe.
		if(!canUpdateUi())
			return;
		if(isVisibleToUser){
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_SOUNDLIST);
			resumeMe();
		} else {
			onPause();
		}
	}
}
