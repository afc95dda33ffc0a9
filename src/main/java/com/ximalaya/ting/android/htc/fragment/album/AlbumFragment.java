/*
 * Shows one album as a header above a paged track list. The header holds the cover, a blurred
 * background, the title, the intro, play and track counts, and collect, download, related and sort
 * actions. The album arrives as JSON in the "album" argument, and initUi fills the header from it.
 * loadData then refetches the album by id and requests the first page of its tracks. Paging,
 * refresh and both sort buttons share mPageId, isAsc and mIsLoading, and a track reply is applied
 * only if its page and order still match. Part of the header is cloned into a floating copy that
 * mirrors its count, sort and collect state.
 */
package com.ximalaya.ting.android.htc.fragment.album;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.manager.AlbumCollectManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.BlurableImageView;
import com.ximalaya.ting.android.framework.view.SlideView;
import com.ximalaya.ting.android.framework.view.refreshload.RefreshLoadMoreListView;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.adapter.album.AlbumTrackAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseListFragment2;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.album.BatchAlbumList;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.MyAsyncTask;

import java.util.HashMap;
import java.util.Map;

/**
 *  专辑内容页UI
 */
public class AlbumFragment extends BaseListFragment2 implements IXmPlayerStatusListener{

	private View mHeader;

	/**
	 * Section of the header that the list clones into mHeaderFloat; its window position and size
	 * define the crop taken for floatViewBg.
	 */
	private ViewGroup mFloatPartInHeader;

	/**
	 * Floating copy built from view_album_floatview; it has its own sort, count and collect views
	 * under the same ids, and these are updated together with the header's.
	 */
	private ViewGroup mHeaderFloat;

	private BlurableImageView mAlbumBg;

	private TextView mAlbumIntro;

	private TextView mSortBtn;

	private TextView mTitle;

	private ImageView mCoverImg;

	private TextView mPlayCount;

	private TextView mSoundCount;

	private TextView mSortBtnFloat;

	private TextView mSoundCountFloat;

	private TextView mCollectTv;

	private TextView mCollectTvFloat;

	/**
	 * Background crop for the floating copy, built once and reset to null whenever the cover
	 * finishes loading, so the next time the copy appears the crop is rebuilt with the new blur.
	 */
	private Bitmap floatViewBg;

	private View mShareBtn;

	private View mBackBtn;

	private AlbumTrackAdapter mAdapter;

	/**
	 * Track list handed to the player; the adapter is built from its getTracks list, and
	 * updateCommonParams stores each reply's paging data here.
	 */
	private CommonTrackList<Track> mData;

	private RefreshLoadMoreListView mListView;

	private Album mAlbum;

	/**
	 * Next page to request, starting at 1; refresh and sort reset it to 1, and setDataForView
	 * advances it only when the reply reports more pages.
	 */
	private int mPageId = 1;

	/**
	 * Sort order sent as "asc" or "desc"; either sort button flips it.
	 */
	private boolean isAsc = true;

	/**
	 * True while a track request is outstanding; a matching reply or a sort tap clears it.
	 */
	private boolean mIsLoading;

	public AlbumFragment() {
		// Same as the two-argument form with true and no finish listener.
		super(true, null);
	}

	public AlbumFragment(boolean canSiled, SlideView.IOnFinishListener callbackFinish) {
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
		// If the arguments are absent or hold JSON that fails to parse, mAlbum stays null, and
		// loadAlbum and loadTracks then send no request.
		Bundle bundle = getArguments();
		if (bundle!=null) {
			String album = bundle.getString("album");
			try {
				Gson gson = new Gson();
				mAlbum = gson.fromJson(album, Album.class);
			} catch (Exception e) {
				Logger.e(e);
			}
		}
		mData = CommonTrackList.newInstance();

		mListView = (RefreshLoadMoreListView) findViewById(R.id.listview);
		// Pull gestures are off; further pages come through the list's load-more callback, onMore.
		mListView.setMode(PullToRefreshBase.Mode.DISABLED);
		Context context = getActivity();
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		mHeader = layoutInflater.inflate(R.layout.view_album_headview, mListView.getRefreshableView(),false);
		mFloatPartInHeader = (ViewGroup)mHeader.findViewById(R.id.float_header);
		// Receives the header, the id of the part to float, the float layout and the root to host
		// the copy; the returned group repeats the header's view ids, so each id is looked up in
		// both.
		mHeaderFloat = (ViewGroup) mListView.buildFloatHeader(mHeader, R.id.float_header, R.layout.view_album_floatview, (RelativeLayout) findViewById(R.id.content_root));
		mShareBtn = mHeader.findViewById(R.id.btn_share);
		mBackBtn = mHeader.findViewById(R.id.back_img);

		mAdapter = new AlbumTrackAdapter(getActivity(), mData.getTracks());
		mListView.setAdapter(mAdapter);
		mAlbumIntro = (TextView) mHeader.findViewById(R.id.album_intro);
		mTitle = (TextView) mHeader.findViewById(R.id.title_tv);
        mAlbumBg = (BlurableImageView)mHeader.findViewById(R.id.cover_bg);
        mAlbumBg.setImageResource(R.drawable.album_head_bg);
        mCoverImg = (ImageView) mHeader.findViewById(R.id.cover_img);
        mAlbumBg.setTag(R.id.blur_image);
        mPlayCount = (TextView)mHeader.findViewById(R.id.play_count);
		mCollectTv = (TextView) mHeader.findViewById(R.id.collect_album_txt);
		mCollectTvFloat = (TextView) mHeaderFloat.findViewById(R.id.collect_album_txt);
        mSoundCount = (TextView)mHeader.findViewById(R.id.sound_count);
		mSoundCountFloat = (TextView) mHeaderFloat.findViewById(R.id.sound_count);
        mSortBtn = (TextView)mHeader.findViewById(R.id.sort);
		mSortBtnFloat = (TextView) mHeaderFloat.findViewById(R.id.sort);
		// Fills the header from the argument album at once, before loadAlbum's network refresh
		// replaces it.
		refreshAlbumInfo();
		initListener();
	}

	private void initListener() {
		mListView.setOnItemClickListener(this);
		mShareBtn.setOnClickListener(this);
		mBackBtn.setOnClickListener(this);
		mAlbumIntro.setOnClickListener(this);
		mSortBtn.setOnClickListener(this);
		mSortBtnFloat.setOnClickListener(this);
		// The header and the floating copy register the same three ids, so onClick handles each
		// pair by id alone.
		mHeader.findViewById(R.id.collect_album).setOnClickListener(this);
		mHeader.findViewById(R.id.download_album).setOnClickListener(this);
		mHeader.findViewById(R.id.related_album).setOnClickListener(this);
		mHeaderFloat.findViewById(R.id.collect_album).setOnClickListener(this);
		mHeaderFloat.findViewById(R.id.download_album).setOnClickListener(this);
		mHeaderFloat.findViewById(R.id.related_album).setOnClickListener(this);
		mListView.setOnRefreshLoadMoreListener(this);
		// The background is built only when the copy becomes visible, and buildFloatViewBackground
		// does nothing once a crop is cached.
		mListView.setOnCloneFloatViewVisibilityChangedCallback(new RefreshLoadMoreListView.OnCloneFloatVisibilityChangedCallback() {

			@Override
			public void OnCloneFloatVisibilityChanged(View cloneFv, int visibility) {
				if (visibility==View.VISIBLE) {
					buildFloatViewBackground();
				}
			}
		});
	}

	@Override
	public void onRefresh() {
		// Restarting at page 1 makes setDataForView clear the adapter before it adds the reply.
		mPageId = 1;
		loadTracks(false);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Downloader downloader=Downloader.getCurrentInstance();
		// Registered only if a Downloader instance exists; onPause removes it the same way.
		if(downloader!=null){
			downloader.addDownLoadListener(mDownloadCallback);
		}
		// The player listener is held only while the fragment is resumed; the redraw below catches
		// up on playback changes missed while it was paused.
		XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(this);
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Downloader downloader=Downloader.getCurrentInstance();
		if(downloader!=null){
			downloader.removeDownLoadListener(mDownloadCallback);
		}
		XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
	}
	
	private IDataCallback mDownloadCallback=new IDataCallback() {
		
		@Override
		public void onUpdateTrack(Track track) {
			
		}
		
		@Override
		public void onStartNewTask(Track track) {
			
		}
		
		@Override
		public void onError(Track track) {
			
		}
		
		@Override
		public void onDownloadProgress(Track track) {
			
		}
		
		@Override
		public void onDelete() {
			
		}
		
		@Override
		public void onComplete(Track track) {
			
		}
		
		@Override
		public void onCancel(Track track) {
			
		}
	};
	
	@Override
	public void onMore() {
		// Requests mPageId, which the last successful reply already advanced; while a request is
		// outstanding, loadTracks drops the call.
		loadTracks(false);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (OneClickHelper.getInstance().onClick(view)){
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.ALBUM_SOUNDLIST_PLAY);
			// List positions count header views first, so with one header position 1 is track 0; a
			// tap on the header gives a negative index and is ignored.
			position = position - mListView.getRefreshableView().getHeaderViewsCount();
			if (position >= 0) {
				mAdapter.notifyDataSetChanged();
				PlayTools.playCommonList(getActivity(), mData, position, true);
			}
		}
	}

	/**
	 * Cuts the floating section out of a drawing-cache snapshot of the whole header. If there is
	 * no snapshot or the crop throws, the default background is used and nothing is cached, so the
	 * next show tries again.
	 */
	private void buildFloatViewBackground() {
		if (floatViewBg==null) {
			try {
				mHeader.buildDrawingCache();
				Bitmap drawingCache = mHeader.getDrawingCache();
				if (drawingCache==null) {
					mListView.setCloneFloatViewBackgroundDefualt();
					return;
				}
				int[] location = new int[2];
				mFloatPartInHeader.getLocationInWindow(location);
				int floatTop = location[1];
				int[] loc = new int[2];
				mHeader.getLocationInWindow(loc);
				// The crop's top is the float part's window y minus the header's: with the header
				// at 100 and the float part at 460, the crop starts at row 360 of the snapshot.
				loc[1] = floatTop-loc[1];

				// createBitmap throws if this rectangle reaches past the snapshot, which the catch
				// below turns into the default background.
				floatViewBg = Bitmap.createBitmap(drawingCache, 0, loc[1], mFloatPartInHeader.getWidth(), mFloatPartInHeader.getHeight());
				mListView.setCloneFloatViewBackground(new BitmapDrawable(getResources(),floatViewBg));
			} catch (Exception e) {
				mListView.setCloneFloatViewBackgroundDefualt();
			}
		}
	}

	@Override
	protected void loadData() {
		// The album refresh and the first track page are requested in parallel, and neither waits
		// for the other.
		loadAlbum();
		loadTracks(false);
	}

	/**
	 * Single entry point for paging. Calls made while a request is in flight are dropped, and only
	 * the refresh indicator is reset. mPageId therefore advances at most once per response. A sort
	 * tap sends its request anyway, and a reply for a page or order no longer wanted is ignored.
	 * Without an album id nothing is requested, and the list is told there is no more data.
	 */
	private void loadTracks(final boolean isPlay) {
		if (mIsLoading) {
			mListView.onRefreshComplete();
			return;
		}
		if (mAlbum==null) {
			mListView.onRefreshComplete(false);
			return;
		}
		mIsLoading = true;
		// Page and order captured at send time; both callbacks compare them with the current
		// fields to detect stale replies.
		final int page = mPageId;
		final boolean asc = isAsc;
		Map<String, String> params = new HashMap<String, String>();
		params.put(DTransferConstants.PAGE, "" + mPageId);
		params.put(DTransferConstants.ALBUM_ID, "" + mAlbum.getId());
		params.put(DTransferConstants.SORT,isAsc?"asc":"desc");
		mListView.startLoadingMore();
		CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {

			@Override
			public void onSuccess(final TrackList object) {
				// A stale reply returns without touching mIsLoading, since a newer request owns
				// that flag.
				if (page != mPageId || asc != isAsc) {
					return;
				}
				// Cleared before the canUpdateUi check, so a reply arriving after the view is gone
				// still unblocks later loads.
				mIsLoading = false;
				if (canUpdateUi()) {
					doAfterAnimation(new IHandleOk() {
						
						@Override
						public void onReady() {
							setDataForView(isPlay, object);
						}
					});
				}
			}

			@Override
			public void onError(int code, String message) {
				if (page != mPageId || asc != isAsc) {
					return;
				}
				mIsLoading = false;
				if (canUpdateUi()) {
					// A failure on the first page empties the list, hides the footer and shows the
					// page-level network error; a later page keeps its tracks and shows a toast,
					// and mPageId is unchanged, so the next onMore retries the same page.
					if (mPageId == 1) {
						mAdapter.clear();
						mListView.onRefreshComplete(true);
						mListView.setHasMoreNoFooterView(false);
						onPageLoadingCompleted(BaseFragment.LoadCompleteType.NETWOEKERROR);
					} else {
						showToastShort(R.string.net_error);
						mListView.onRefreshComplete(true);
					}
				}
			}
		});
	}
	private void setDataForView(boolean isPlay, TrackList object) {
		/**
		 * 更新分页信息
		 */
		mData.updateCommonParams(object);
		onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
		// On page 1, after a refresh or a sort, the reply replaces the list instead of appending
		// to it.
		if (mPageId == 1) {
			mAdapter.clear();
		}
		if (object != null && object.getTracks() != null && !object.getTracks().isEmpty()) {
			mAdapter.addListData(object.getTracks());
			if (isPlay) {
				// Auto-play starts at the first track and only when the player is not already
				// playing.
				if (mAdapter.getCount()>0&&!XmPlayerManager.getInstance(getActivity()).isPlaying()) {
					PlayTools.playCommonList(getActivity(), mData, 0, false);
				}
			}
			// With getTotalPage 3, loading page 1 leaves more to load and moves mPageId to 2;
			// loading page 3 ends paging and mPageId stays at 3.
			if (object.getTotalPage() > mPageId) {
				mListView.onRefreshComplete(true);
				mPageId++;
			} else {
				mListView.onRefreshComplete(false);
			}
		} else {
			// A null or empty reply ends paging; on page 1 the list is left cleared.
			mListView.onRefreshComplete(false);
		}
	}

	/**
	 * Replaces mAlbum with the first album getBatch returns for this id; on an error or an empty
	 * reply, the argument data stays on screen.
	 */
	private void loadAlbum() {
		if (mAlbum!=null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put(DTransferConstants.ALBUM_IDS, ""+mAlbum.getId());
			CommonRequest.getBatch(params, new IDataCallBack<BatchAlbumList>() {

				@Override
				public void onSuccess(BatchAlbumList object) {
					if (canUpdateUi()) {
						if (object!=null&&object.getAlbums()!=null&&!object.getAlbums().isEmpty()) {
							mAlbum = object.getAlbums().get(0);
							refreshAlbumInfo();
						}
					}
				}

				@Override
				public void onError(int code, String message) {
				}
			});
		}
	}

	/**
	 * Shows the cover, then picks the background: a blur already cached under url+"/blur", else a
	 * new blur of the loaded bitmap under that key, else a flat translucent colour.
	 */
	private void refreshAlbumInfo() {
		if (mAlbum!=null) {
			ImageManager.from(getActivity()).displayImage(mCoverImg, mAlbum.getCoverUrlMiddle(), R.drawable.bg_cover, new ImageManager.DisplayCallback() {
				
				@Override
				public void onCompleteDisplay(String url,Bitmap loadedBitmap) {
					if (canUpdateUi()) {

						Bitmap cache = ImageManager.from(getActivity()).getFromMemCache(url+"/blur");
						if(cache!=null){
							mAlbumBg.setImageBitmap(cache);
						}else if(loadedBitmap!=null){
							mAlbumBg.blur(new BitmapDrawable(getActivity().getResources(),loadedBitmap), url+"/blur",true);
						}else{
							mAlbumBg.setImageDrawable(new ColorDrawable(Color.parseColor("#b3202332")));
							mAlbumBg.setResourceUrl(null);
						}
						// The header's look has changed, so the cached float crop is dropped and
						// rebuilt on the copy's next show.
						floatViewBg = null;
					}
				}
			});
			mTitle.setText(mAlbum.getAlbumTitle() == null ? "" : mAlbum.getAlbumTitle());
        	mAlbumIntro.setText(mAlbum.getAlbumIntro() == null ? "" : mAlbum.getAlbumIntro());
        	// A play count of zero or less hides the view.
        	mPlayCount.setVisibility(mAlbum.getPlayCount() > 0 ? View.VISIBLE : View.GONE);
        	mPlayCount.setText(StringUtil.getFriendlyNumStr(mAlbum.getPlayCount()));
        	mSoundCount.setVisibility(View.VISIBLE);
			mSoundCountFloat.setVisibility(View.VISIBLE);
			mSoundCount.setText("共"+StringUtil.getFriendlyNumStr(mAlbum.getIncludeTrackCount())+"集");
			mSoundCountFloat.setText("共"+StringUtil.getFriendlyNumStr(mAlbum.getIncludeTrackCount())+"集");


			boolean isFavorite = false;
			// The collected state comes from an id lookup in AlbumCollectManager, made here on the
			// UI thread.
			if(mAlbum!=null&&AlbumCollectManager.getInstance(getActivity()).getAlbum(mAlbum.getId())!=null){
				isFavorite = true;
			}
			resetCollectImgStatus(isFavorite);
		}
	}

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_album;
	}

	@Override
	public void onPlayStart() {
		// These player events only redraw the rows; the buffering, progress and prepared events
		// below do nothing.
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
	public void onBufferProgress(int percent) {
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
		if (mAdapter!=null) {
			mAdapter.notifyDataSetChanged();
			
		}
	}

	@Override
	public void onClick(View v) {
		// Each tap is handled only when OneClickHelper.onClick returns true for the view.
		if (OneClickHelper.getInstance().onClick(v)){
			int id = v.getId();
			switch (id) {
			case R.id.back_img:
				finish();
				break;
			case R.id.collect_album:
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.ALBUM_COLLECTION);
				doCollect();
				break;
			case R.id.download_album:
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.ALBUM_DOWNLOAD);
				if (mAlbum!=null) {
					Bundle bundle = new Bundle();
					// The download screen receives only the album id, under the key "album_id".
					bundle.putLong("album_id", mAlbum.getId());
					startFragment(AlbumSectionDownloadFragment.class, bundle);
				}
				break;
			case R.id.related_album:
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.ALBUM_RELATED);
				if (mAlbum!=null) {
					startFragment(AlbumListFragment.newInstanceRelative(mAlbum.getId()));
				}
				break;
			case R.id.btn_share:
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.ALBUM_SHARE);
				break;
			case R.id.album_intro:
				if (mAlbum!=null) {
					Bundle bundle = new Bundle();
					// AlbumIntroFragment reads these two values under the same keys "title" and
					// "intro".
					bundle.putString("title", mAlbum.getAlbumTitle());
					bundle.putString("intro", mAlbum.getAlbumIntro());
					startFragment(AlbumIntroFragment.class, bundle);
				}
				break;
			// Flipping the order restarts from page 1, even with a page request in flight.
			// setDataForView then replaces the list rather than appending to it. Both sort
			// buttons get the same icon.
			case R.id.sort:
				ToolUtil.onEvent(getActivity(), EventStatisticsIds.ALBUM_SOUNDLIST_SORT);
				mPageId = 1;
				isAsc = !isAsc;
				mIsLoading = false;
				if (isAsc) {
					mSortBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_sort_asc, 0, 0, 0);
					mSortBtnFloat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_sort_asc, 0, 0, 0);
				} else {
					mSortBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_sort_desc, 0, 0, 0);
					mSortBtnFloat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_sort_desc, 0, 0, 0);
				}
				loadTracks(false);
				break;
			}
		}
	}

	/**
	 * Toggles the collection on a MyAsyncTask background thread: an album already stored is
	 * deleted, otherwise it is stored, and true means it is now collected. The toast and the label
	 * update run in onPostExecute, and only if canUpdateUi allows it.
	 */
	protected void doCollect() {
		if (mAlbum!=null) {
			new MyAsyncTask<Void, Void, Boolean>(){

				@Override
				protected Boolean doInBackground(Void... params) {
					boolean isFavorite = true;
					if (AlbumCollectManager.getInstance(getActivity()).getAlbum(mAlbum.getId())!=null) {
						AlbumCollectManager.getInstance(getActivity()).deleteAlbum(mAlbum);
						isFavorite = false;
					}else{
						AlbumCollectManager.getInstance(getActivity()).putAlbum(mAlbum);
						isFavorite = true;
					}
					return isFavorite;
				}
				
				@Override
				protected void onPostExecute(Boolean result) {
					super.onPostExecute(result);
					if (canUpdateUi()) {
						if (result) {
							showToastShort("收藏成功");
							resetCollectImgStatus(true);
						}else{
							showToastShort("已取消收藏");
							resetCollectImgStatus(false);
						}
					}
				}
			}.execute();
		}
	}
	/**
	 * Both the header label and the floating copy's label are set together so the two stay in
	 * sync.
	 */
	private void resetCollectImgStatus(boolean isFavorite) {
		if (isFavorite) {
			mCollectTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_collected, 0, 0, 0);
			mCollectTv.setText("已收藏");
			mCollectTvFloat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_collected, 0, 0, 0);
			mCollectTvFloat.setText("已收藏");
		}else {
			mCollectTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_collect, 0, 0, 0);
			mCollectTv.setText("收藏");
			mCollectTvFloat.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_album_collect, 0, 0, 0);
			mCollectTvFloat.setText("收藏");
		}
	}

	@Override
	protected void getListData(int page, Map<String, Object> pageParams) {
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
}
