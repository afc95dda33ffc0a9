/*
 * Shows the album the playing track belongs to, followed by recommended albums, and opens an album
 * page when one is tapped. The rows are one mixed list of label strings and Album objects, shared
 * with the adapter. On resume, on becoming visible, or on a track switch, loadData checks whether
 * the playing track changed. If it did, reload rebuilds the list at once from the track's own
 * album fields and fires two requests: one for the full album record and one for related albums.
 * Each answer carries the mReloads count of the reload that sent it.
 */
package com.ximalaya.ting.android.htc.fragment.play;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.adapter.play.PlayRelativeAlbumAdapter;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.album.AlbumFragment;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.album.RelativeAlbums;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 播放声音相关fragment
 **/
public class PlaySoundRelativeFragment extends BaseFragment2 implements IXmPlayerStatusListener{
	private RefreshLoadMoreListView mListView;
	private Track mCurTrack;
	/**
	 * Album shown in the first section. It starts as a copy built from the track's fields and is
	 * replaced by the fetched record.
	 */
	private Album mCurAlbum;
	/**
	 * Backing list shared with the adapter: a label string, then that section's Album entries.
	 * Every change here must be followed by notifyDataSetChanged.
	 */
	private List<Object> mDataList = new ArrayList<Object>();
	private PlayRelativeAlbumAdapter mAdapter;
	/**
	 * Counts the list's rebuilds; an answer asked for before the latest one is dropped.
	 */
	private int mReloads = 0;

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
	protected View getLoadingView() {
		return null;
	}

	@Override
	protected void initUi(Bundle savedInstanceState) {
		setShallLoadDataInit(false);
		
		mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
		mListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mAdapter = new PlayRelativeAlbumAdapter(getActivity(), mDataList, this);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(!OneClickHelper.getInstance().onClick(view))
					return;
				// Header rows are subtracted from the position. Only Album entries open a page;
				// label rows do nothing. The album is passed to AlbumFragment as Gson JSON under
				// the key "album".
				int pos = position - mListView.getRefreshableView().getHeaderViewsCount();
				if(pos >= 0 && pos + 1 <= mAdapter.getCount()){
					Object obj = mAdapter.getItem(pos);
					if(obj instanceof Album){
						Album album = (Album) obj;
						Bundle args = new Bundle();
						args.putString("album", new Gson().toJson(album));
						startFragment(AlbumFragment.class, args);
					}
				}
			}
		});
		mListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull always rebuilds and resends both requests, even for the same track,
				// skipping loadData's change check.
				reload();
			}
		});
	}

	@Override
	protected void loadData() {
		Track curTrack = PlayTools.getCurTrack(getActivity());
		// Only a different track that carries album data triggers a rebuild. Repeated calls for
		// the same track, or for a track without album data, keep the old list.
		if(curTrack != null && !curTrack.equals(mCurTrack) && curTrack.getAlbum() != null)
			reload();
	}
	
	private void reload(){
		doAfterAnimation(new IHandleOk() {
			@Override
			public void onReady() {
				Track curTrack = PlayTools.getCurTrack(getActivity());
				if(curTrack != null){
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
					// The list is rebuilt from scratch, and the page is marked loaded before any
					// request returns.
					mDataList.clear();
					
					if(!curTrack.equals(mCurTrack)){
						mCurTrack = curTrack;
						
						Album oAlbum = getOriginAlbumData(mCurTrack);
						// A matching album id keeps the existing object. For example, two tracks
						// of album 5 keep a record already fetched for the first. Otherwise the
						// copy built from the track is shown until its fetch returns.
						if(mCurAlbum == null || oAlbum == null || mCurAlbum.getId() != oAlbum.getId())
							mCurAlbum = oAlbum;
					}
					
					if(mCurAlbum != null){
						mDataList.add("所属专辑");
						mDataList.add(mCurAlbum);
					}
					
					mAdapter.notifyDataSetChanged();
					
					// Bumped before both requests so they carry the new count. A pull that raises
					// it from 2 to 3 makes any answers still pending from 2 return early.
					mReloads++;
					loadCurrentAlbum();
					loadRelative();
				}
				// With no playing track the page shows its no-content view.
				if(curTrack == null)
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
			}
		});
	}

	private void loadCurrentAlbum(){
		if(mCurTrack != null && mCurTrack.getAlbum() != null){
			Map<String, String> params = new HashMap<String, String>();
			// The batch endpoint takes a list of ids; a single id is sent as its decimal string.
			params.put(DTransferConstants.ALBUM_IDS, "" + mCurTrack.getAlbum().getAlbumId());
			final int reload = mReloads;
			CommonRequest.getBatch(params, new IDataCallBack<BatchAlbumList>() {
				@Override
				public void onSuccess(BatchAlbumList object) {
					if (!canUpdateUi() || reload != mReloads)
						return;
					mListView.onRefreshComplete();
					// The first returned album becomes the current one and replaces the
					// placeholder row.
					if (object != null && object.getAlbums() != null && !object.getAlbums().isEmpty()) {
						if(!object.getAlbums().isEmpty())
							mCurAlbum = object.getAlbums().get(0);
						refreshOriginAlbum(object.getAlbums().get(0));
					}
				}

				@Override
				public void onError(int code, String message) {
					if(canUpdateUi())
						mListView.onRefreshComplete();
				}
			});
		}
	}
	/**
	 * Replaces every Album entry whose id matches the fetched album with the fetched object. If
	 * nothing matches, the list is unchanged. An empty list instead gets the label and album
	 * appended.
	 */
	private void refreshOriginAlbum(Album album){
		int size = mAdapter.getCount();
		if(size != 0){
			for(int i=0; i != size; i ++){
				if(mAdapter.getItem(i) instanceof Album){
					Album a = (Album) mAdapter.getItem(i);
					if(album.getId() == a.getId()){
						mDataList.set(i, album);
						mAdapter.notifyDataSetChanged();
					}
				}
			}
		}else{
			mDataList.add("所属专辑");
			mDataList.add(album);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	private void loadRelative(){
		Map<String, String> params = new HashMap<String, String>();
		// mCurTrack is non-null here, because reload calls this only after setting or matching it
		// against a non-null track.
		params.put(DTransferConstants.TRACKID, mCurTrack.getDataId() + "");
		final int reload = mReloads;
		CommonRequest.getRelativeAlbumsUseTrackId(params, new IDataCallBack<RelativeAlbums>() {
			@Override
			public void onSuccess(RelativeAlbums object) {
				if (!canUpdateUi() || reload != mReloads)
					return;
				mListView.onRefreshComplete();
				// Recommendations are appended after whatever the list holds, normally the
				// current-album section. An empty answer switches the page to its no-content state
				// even when the current album is shown.
				if (object != null && object.getRelativeAlbumList() != null && !object.getRelativeAlbumList().isEmpty()) {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
					mDataList.add("推荐专辑");
					mDataList.addAll(object.getRelativeAlbumList());
					mAdapter.notifyDataSetChanged();
				} else {
					onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
				}
			}

			@Override
			public void onError(int code, String message) {
				// A failed request only ends the refresh animation; the rows already shown stay.
				if(canUpdateUi())
					mListView.onRefreshComplete();
			}
		});
	}
	
	/**
	 * Builds a placeholder Album from the track's album summary (id, title, three cover sizes) so
	 * a row can appear before the full record arrives. Returns null when the track has no album.
	 */
	private Album getOriginAlbumData(Track track){
		if(track == null || track.getAlbum() == null)
			return null;
		Album album = new Album();
		album.setId(track.getAlbum().getAlbumId());
		album.setAlbumTitle(track.getAlbum().getAlbumTitle());
		album.setCoverUrlSmall(track.getAlbum().getCoverUrlSmall());
		album.setCoverUrlMiddle(track.getAlbum().getCoverUrlMiddle());
		album.setCoverUrlLarge(track.getAlbum().getCoverUrlLarge());
		return album;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		loadData();
	}
	
	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_player_relative;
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
		// Every switch goes through loadData's change check rather than rebuilding directly.
		loadData();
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
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Becoming visible logs the event and registers for player events. Becoming hidden runs
		// the full onPause.
		if(!canUpdateUi())
			return;
		if(isVisibleToUser){
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_ALBUM);
			resumeMe();
		} else {
			onPause();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		resumeMe();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		pauseMe();
	}
	
	private void pauseMe(){
		// Unregistering stops onSoundSwitch from reloading while paused or hidden. resumeMe
		// registers again and catches up through loadData.
		XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
	}
	
	private void resumeMe(){
		XmPlayerManager manager = XmPlayerManager.getInstance(getActivity());
		manager.addPlayerStatusListener(this);
		loadData();
	}
}
