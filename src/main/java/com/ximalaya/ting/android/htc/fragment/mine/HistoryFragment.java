/*
 * Lists the locally recorded play history from HistoryManager and plays a tapped track within a
 * list fetched from the server. Loading runs only while the fragment is visible and has a view;
 * setUserVisibleHint, onResume after a change, and onDataChanged all go through loadData. A header
 * row with a clear action wipes both the adapter and the stored history after the user confirms.
 * With the show_header argument, the page shows a top bar with a back button, pads the list
 * bottom, and returns to the play page on back. Playing falls back to downloaded or single-track
 * playback when the fetched list is empty or the request fails.
 */
package com.ximalaya.ting.android.htc.fragment.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.manager.IDataChangedCallback;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.dialog.DialogBuilder;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.adapter.HistoryAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.LastPlayTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryFragment extends BaseFragment2 implements IDataChangedCallback, AdapterView.OnItemClickListener, View.OnClickListener {

	private RefreshLoadMoreListView mListView;
	private HistoryAdapter mAdapter;
	private View mHeaderView;
	/**
	 * Read from the "show_header" argument; while true, the top bar, the bottom padding and the
	 * return to the play page are active.
	 */
	private boolean mShowHeader = false;
	private List<Object> mData = new ArrayList<Object>();
	/**
	 * Set by onDataChanged and cleared by loadData once it actually runs; onResume reloads while
	 * it is set.
	 */
	private boolean mDataChanged = false;
	public HistoryFragment() {
		super(false, null);
	}

	public HistoryFragment(boolean canSiled, SlideView.IOnFinishListener onFinishListener) {
		super(canSiled, onFinishListener);
	}

	public static HistoryFragment newInstance(boolean showHeader) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("show_header", showHeader);
		// showHeader is also passed as the first constructor argument.
		HistoryFragment fragment = new HistoryFragment(showHeader, null);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	protected View getLoadingView() {
		return null;
	}

	@Override
	protected View getNetworkErrorView() {
		return null;
	}

	@Override
	protected View getNoContentView() {
		View noContentView = View.inflate(getActivity(), R.layout.view_no_content, null);
		((TextView) noContentView.findViewById(R.id.textView1)).setText(R.string.no_play_history);
		return noContentView;
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if(args!=null){
			mShowHeader = args.getBoolean("show_header", false);
		}
		if (mShowHeader) {
			findViewById(R.id.top_layout).setVisibility(View.VISIBLE);
			View backBtn = findViewById(R.id.back_btn);
			if (backBtn != null) {
				backBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Closes this page, then goBackPlayFragment shows the play page only in
						// header mode.
						finishFragment();
						goBackPlayFragment();
					}
				});
			}
		} else {
			findViewById(R.id.top_layout).setVisibility(View.GONE);
		}
		setTitle("播放历史");
		mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
		// This list has no pull refresh; reloads come from visibility and data-change events.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mHeaderView = LayoutInflater.from(getActivity()).inflate(R.layout.view_history_header, mListView.getRefreshableView(), false);
		if (mShowHeader&&getActivity()!=null&&!getActivity().isFinishing()) {
			// A 70dp bottom padding with clipToPadding off lets the last rows scroll above that
			// strip instead of being cut off.
			mListView.getRefreshableView().setPadding(0, 0, 0, BaseUtil.dp2px(getActivity(), 70));
			mListView.getRefreshableView().setClipToPadding(false);
		}
		// On the first initUi mAdapter is still null, so only a recreated view with an existing
		// empty adapter hides the header here.
		if (mAdapter != null && mAdapter.getCount() == 0) {
			mHeaderView.setVisibility(View.GONE);
		}
		// The header is added before setAdapter, which older ListView versions require.
		mListView.getRefreshableView().addHeaderView(mHeaderView);
		mAdapter = new HistoryAdapter(getActivity(), mData, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		HistoryManager.getInstance(getActivity()).setOnHistoryUpdateListener(this);
		mHeaderView.findViewById(R.id.action_name).setOnClickListener(this);
	}
	
	@Override
	public boolean onBackPressed() {
		// The base class handles back first; its result is returned unchanged after the play page
		// is shown in header mode.
		boolean result = super.onBackPressed();
		goBackPlayFragment();
		return result;
	}

	private void goBackPlayFragment() {
		if (mShowHeader) {
			showPlayFragment();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(mDataChanged){
			loadData();
		}
	}
	
	@Override
	public void onClick(View view) {
		if (OneClickHelper.getInstance().onClick(view)) {
			switch (view.getId()) {
			case R.id.action_name:
				// The confirm dialog appears only when the adapter is missing or has rows; with an
				// empty history the tap does nothing.
				if(mAdapter==null || mAdapter.getCount()!=0)
				new DialogBuilder(getActivity()).setMessage(R.string.confirm_clean_history)
						.setOkBtn(new DialogBuilder.DialogCallback() {
							@Override
							public void onExecute() {
								// Clears both the shown list and the stored history, and hides the
								// header since nothing is left to clear.
								mAdapter.clear();
								mHeaderView.setVisibility(View.GONE);
								HistoryManager.getInstance(getActivity()).clearAll();
							}
						}).showConfirm();
				break;
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (OneClickHelper.getInstance().onClick(view)) {
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_HISTORY_LIST);
			// Subtracts the header count; with one header, position 1 maps to index 0, and a tap
			// on the header itself gives -1 and is ignored.
			final int index = position - mListView.getRefreshableView().getHeaderViewsCount();
			if (index >= 0 && index < mAdapter.getCount()) {
				Track t = (Track) mAdapter.getItem(index);
				if (t != null) {
					loadAndPlay(t);
				}
			}
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		HistoryManager.getInstance(getActivity()).removeHistoryUpdateListener(this);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser) {
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PERSONAL_HISTORY);
		}
		// Called whether the page is shown or hidden; loadData ignores the hidden case.
		loadData();
	}
	
	@Override
	protected void loadData() {
		// When hidden or without a view, nothing runs and mDataChanged stays set, so onResume
		// retries.
		if(getUserVisibleHint()&&getView()!=null){
		mDataChanged = false;
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);//放掉前面的正在加载
		new MyAsyncTask<Void, Void, List<Track>>() {

			@Override
			protected List<Track> doInBackground(Void... params) {
				return HistoryManager.getInstance(getActivity()).getTrackList();
			}

			@Override
			protected void onPostExecute(List<Track> result) {
				super.onPostExecute(result);
				mAdapter.clear();
				// A null or empty result shows the no-content view and hides the header; a
				// non-empty one shows both the header and the list.
				if (result == null||result.isEmpty()) {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
					mHeaderView.setVisibility(View.GONE);
				} else {
					mHeaderView.setVisibility(View.VISIBLE);
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
				}
				if(result!=null){
					mAdapter.getListData().addAll(result);
					mAdapter.notifyDataSetChanged();
				}
				
			}

		}.execute();
		}
	}
	
	private void loadAndPlay(final Track track) {
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.LOADING);
		Map<String, String> params = new HashMap<String, String>();
		// A missing album or announcer sends an empty string for that parameter.
		params.put(DTransferConstants.ALBUM_ID, track.getAlbum()==null ? "" :(track.getAlbum().getAlbumId() + ""));
		params.put(DTransferConstants.TRACK_ID, track.getDataId() + "");
		params.put(DTransferConstants.PID, track.getAnnouncer()==null ? "":(track.getAnnouncer().getAnnouncerId() + ""));
		CommonRequest.getLastPlayTracks(params, new IDataCallBack<LastPlayTrackList>() {

			@Override
			public void onSuccess(LastPlayTrackList object) {
				if (canUpdateUi()) {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
					if (object != null && object.getTracks() != null && !object.getTracks().isEmpty()) {
						// Starts at the fetched track whose dataId matches the tapped one, or at 0
						// if none does; with ids 11, 22 and 33 and a tap on 22, pos is 1.
						int pos = 0;
						for (int i = 0; i != object.getTracks().size(); i++) {
							if (track.getDataId() == object.getTracks().get(i).getDataId()) {
								pos = i;
								break;
							}
						}
						PlayTools.playCommonList(getActivity(), object, pos, true);
					} else {
						// With an empty list, the track plays only if it is found among the
						// downloaded tracks of its album; otherwise nothing plays.
						if (track.getAlbum() != null) {
							Downloader downloader = Downloader.getCurrentInstance();
							if (downloader != null) {
								List<Track> tracks = downloader.getDownloadedTrackListInAlbum(track.getAlbum()
										.getAlbumId());
								if (tracks != null && tracks.indexOf(track) >= 0) {
									PlayTools.playTrack(getActivity(), track, true);
								}
							}
						}
					}
				}
			}

			@Override
			public void onError(int code, String message) {
				// On failure the tapped track plays on its own, and a network-error toast is
				// shown.
				if (canUpdateUi()) {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
					PlayTools.playTrack(getActivity(), track, true);
					showToastShort("网络错误，未能获取播放列表");
				}
			}
		});
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_list;
	}

	@Override
	public void onDataChanged() {
		mDataChanged = true;
		// The flag is set first, so a load skipped because the page is hidden still happens on the
		// next onResume.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(canUpdateUi())
					loadData();
			}
		});
		
	}

}
