/*
 * Lets the user pick one 50-track section of an album, check tracks in it and queue the checked
 * ones for download. initUi reads the album id, binds the views and registers a download listener
 * that keeps the downloading badge current. loadData fetches the page for mCurrPage. refreshData
 * then fills or resets the section grid and the track list, resets the check state and closes the
 * section drawer. Track taps and the check-all box update the bottom bar, which compares the
 * checked size with free storage, and the download button. The download button queues the checked
 * tracks and refreshes their status after a delay.
 */
package com.ximalaya.ting.android.htc.fragment.album;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.fragment.BaseFragment;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StorageUtils;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.MultiDirectionSlidingDrawer;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.adapter.album.SectionAdapter;
import com.ximalaya.ting.android.htc.adapter.album.SectionContentAdapter;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.download.DownloadingFragment;
import com.ximalaya.ting.android.htc.model.MyTrack;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.FileSizeUtil;
import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlbumSectionDownloadFragment extends BaseFragment2 implements View.OnClickListener {
	/**
	 * Serves as both the request page size and the width of one section: section n covers tracks
	 * (n-1)*50+1 through n*50.
	 */
	private final static int SECTION_SIZE = 50;
	private long mAlbumId;
	/**
	 * One-based page number; grid position 0 maps to page 1.
	 */
	private int mCurrPage = 1;
	private SectionAdapter mSectionAdapter;
	protected SectionContentAdapter mSectionContentAdapter;
	private Button mDownloadBtn;
	private Button mDownloadingBtn;
	private View mTopInfoBar;
	private MultiDirectionSlidingDrawer mPullDownContainer;
	private TextView mTotalTrackCount;
	private CheckBox mCheckAllCheckBox;
	private GridView mSectionGridView;
	private ListView mContentListView;
	private View mBottomBar;
	private TextView mCurrSection;
	private AlertDialog mProgressDialog;
	protected TextView mBottomInfoBar;
	public TextView mDownloadingCount;
	
	/**
	 * True from the moment loadData sends a request until refreshData or onError clears it; the
	 * drawer's pull-back handler also reads it to keep the download button off during a load.
	 */
	private boolean mLoadingData = false;

	public AlbumSectionDownloadFragment() {
		super(true, null);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	protected void initUi(Bundle savedInstanceState) {	
		doAfterAnimation(new IHandleOk() {
			@Override
			public void onReady() {
				hidePlayBar();
			}
		});
		// With no arguments, or no "album_id" key, mAlbumId stays 0, because Bundle.getLong
		// returns 0 for a missing key.
		Bundle args = getArguments();
		if (args != null) {
			mAlbumId = args.getLong("album_id");
		}
		mSectionGridView = (GridView)findViewById(R.id.section_listview);
		mContentListView = (ListView)findViewById(R.id.content);
		mBottomInfoBar = (TextView)findViewById(R.id.bottom_info_bar);
		mCheckAllCheckBox = (CheckBox)findViewById(R.id.checkall);
		mDownloadingCount = (TextView)findViewById(R.id.downloading_count);
		mDownloadBtn = (Button)findViewById(R.id.download);
		mDownloadingBtn = (Button)findViewById(R.id.downloading);
		mPullDownContainer = (MultiDirectionSlidingDrawer)findViewById(R.id.pulldown_container);
		mPullDownContainer.disallowInterceptTouchEvent(true);
		mTotalTrackCount = (TextView)findViewById(R.id.track_count);
		mCurrSection = (TextView)findViewById(R.id.curr_section);
		mBottomBar = findViewById(R.id.bottom_bar);
		mTopInfoBar = findViewById(R.id.top_info_bar);
		mCheckAllCheckBox.setOnClickListener(this);
		mDownloadBtn.setOnClickListener(this);
		mDownloadingBtn.setOnClickListener(this);
		mCurrSection.setOnClickListener(this);
		findViewById(R.id.back_img).setOnClickListener(this);
		findViewById(R.id.checkall_txt).setOnClickListener(this);
		// Registered here and removed in onDestroyView; the two calls must stay paired, or the
		// callback outlives the view it updates.
		Downloader downloader = Downloader.getCurrentInstance();
		if (downloader != null) {
			downloader.addDownLoadListener(mDownloadCallback);
		}
		// Sets the badge once at start, because the listener fires only when a download changes.
		updateDownloadingCount();
		mCurrPage = 1;
		initListener();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		Downloader downloader = Downloader.getCurrentInstance();
		if (downloader != null) {
			downloader.removeDownLoadListener(mDownloadCallback);
		}
		showPlayButton();
	}
	
	private void initListener() {
		mSectionGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (mSectionAdapter != null) {
					mSectionAdapter.selectItemAt(position);
				}
				// Grid position to page: position 2 becomes page 3, which covers tracks 101 to
				// 150.
				mCurrPage = position + 1;
				loadData();
			}
			
		});
		
		mContentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Rows the adapter reports as unclickable are ignored. A toggle must keep the
				// check-all box, the bottom bar and the download button in step with the list.
				if (mSectionContentAdapter != null && mSectionContentAdapter.isItemClickable(position)) {
					mSectionContentAdapter.toggle(position);
					mCheckAllCheckBox.setChecked(mSectionContentAdapter.isAllChecked());
					updateBottomBarInfo();
					changeEnvWithCheckStatus();
				}
			}
			
		});
		
		mPullDownContainer.setCallback(new MultiDirectionSlidingDrawer.Callback() {

			@Override
			public void onStartPullDown() {
			}

			@Override
			public void onCompletePullDown() {
				if (mCurrSection != null) {
					mCurrSection.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_up, 0);
				}
				// While the section panel is open, download and check-all are disabled and the
				// info bar is hidden, so nothing acts on the list behind the panel.
				mDownloadBtn.setEnabled(false);
				mCheckAllCheckBox.setEnabled(false);
				mBottomInfoBar.setVisibility(View.GONE);
			}

			@Override
			public void onCompletePullBack() {
				if (mCurrSection != null) {
					mCurrSection.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
				}
				mCheckAllCheckBox.setEnabled(true);
				
				// The download button comes back only when at least one track is checked and no
				// load is pending; otherwise refreshData sets the final state.
				if (mSectionContentAdapter != null && mSectionContentAdapter.isOneChecked() && !mLoadingData) {
					mBottomInfoBar.setVisibility(View.VISIBLE);
					mDownloadBtn.setEnabled(true);
				}
			}
			
		});
	}
	
	/**
	 * Only completion, a new task and a track update change the badge; the other events are
	 * ignored. Each handler checks canUpdateUi because callbacks can arrive after the view is
	 * gone.
	 */
	private IDataCallback mDownloadCallback = new IDataCallback() {
		@Override
		public void onError(Track track) {
		}

		@Override
		public void onComplete(Track track) {
			if (canUpdateUi()) {
				updateDownloadingCount();
			}
		}

		@Override
		public void onCancel(Track track) {
		}

		@Override
		public void onDelete() {
		}

		@Override
		public void onStartNewTask(Track track) {
			if (canUpdateUi()) {
				updateDownloadingCount();
			}
		}

		@Override
		public void onUpdateTrack(Track track) {
			if (canUpdateUi()) {
				updateDownloadingCount();
			}
		}

		@Override
		public void onDownloadProgress(Track track) {
		}

	};
	
	/**
	 * Counts the downloader's unfinished tasks. At zero the badge is made INVISIBLE, which keeps
	 * its layout space, rather than GONE.
	 */
	protected void updateDownloadingCount() {
		int count = 0;
		Downloader downloader = Downloader.getCurrentInstance();
		if (downloader != null) {
			count = downloader.getUnfinishedTasks().size();	
		}
		if (count <= 0) {
			mDownloadingCount.setVisibility(View.INVISIBLE);
		} else {
			mDownloadingCount.setText(String.valueOf(count));
			mDownloadingCount.setVisibility(View.VISIBLE);
		}
	}
	
	@Override
	protected void loadData() {
		// This guard drops a section tap that arrives while a request is in flight. mLoadingData
		// is cleared in refreshData, or when the request fails, so a retry or a section tap can
		// load again.
		if (!mLoadingData) {
			mLoadingData = true;
			// The page state is set to OK before the request, so progress shows only through the
			// loading dialog.
			showContentLayout(true);
			showLoadingDialog();
			Map<String, String> params = new HashMap<String, String>();
			// All parameters are sent as strings; for example, page 3 of album 42 with size 50
			// gives "3", "42" and "50".
			params.put(DTransferConstants.PAGE, "" + mCurrPage);
			params.put(DTransferConstants.ALBUM_ID, "" + mAlbumId);
			params.put(DTransferConstants.PAGE_SIZE, "" + SECTION_SIZE);
			onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
			CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {

				@Override
				public void onSuccess(final TrackList data) {
					if (canUpdateUi()) {
						// refreshData waits until the fragment's animation ends before it touches
						// the views.
						doAfterAnimation(new IHandleOk() {
							@Override
							public void onReady() {
								refreshData(data);
							}
						});
					}
				}

				@Override
				public void onError(int code, String message) {
					// The flag is cleared even when the UI can no longer update, so a later load
					// is not blocked.
					mLoadingData = false;
					if (canUpdateUi()) {
						onPageLoadingCompleted(BaseFragment.LoadCompleteType.NETWOEKERROR);
						dismissDialog();
					}
				}
			});
		}
	}

	private void refreshData(TrackList data) {
		// A null or empty result hides the content and reports no content, but still runs the
		// shared reset at the end of the method.
		if (data == null || data.getTracks() == null || data.getTracks().size() <= 0) {
			showContentLayout(false);
			onPageLoadingCompleted(BaseFragment.LoadCompleteType.NOCONTENT);
		} else {
			onPageLoadingCompleted(BaseFragment.LoadCompleteType.OK);
			showContentLayout(true);
			// The first result creates the section adapter and sizes the drawer; later results
			// only reset the adapter with the new total count.
			if (mSectionAdapter == null) {
				mSectionAdapter = new SectionAdapter(getActivity(), data.getTotalCount(), SECTION_SIZE);
				mSectionGridView.setAdapter(mSectionAdapter);
				/*
				 *  设置:data绑定成功后，计算出section占用的高度，如果没有超过内容区域的高度，则显示剩余的，
				 *  如果超过则显示默认高度(180dp+20(margin))
				 */
				int count = mSectionAdapter.getCount();
				int screenWidth = getResources().getDisplayMetrics().widthPixels;
				// Example: a 1080 px wide screen at density 3 has 20dp = 60 px and 80dp = 240 px,
				// so (1080 - 60) / 240 gives 4 columns. Five sections then need 5/4 rounded up = 2
				// rows, which is 2 * 48dp = 288 px.
				int columns  = (screenWidth - BaseUtil.dp2px(getActivity(), 20)) / BaseUtil.dp2px(getActivity(), 80);
				int rows;
				if (count % columns == 0) {
					rows = count / columns;
				} else {
					rows = count / columns + 1;
				}
				int sectionContentHeight = rows * BaseUtil.dp2px(getActivity(), 48);
				// Example: a 1800 px drawer minus 200dp (600 px) leaves 1200 px, which is more
				// than 288 px, so the margin becomes 1800 - 288 - 60 = 1452 px. Otherwise a fixed
				// 180dp margin is used.
				if (mPullDownContainer.getHeight() - BaseUtil.dp2px(getActivity(), 200) > sectionContentHeight) {//减去内容区域的最小高度
					mPullDownContainer.setPullDownViewMarginBottom(mPullDownContainer.getHeight() - sectionContentHeight - BaseUtil.dp2px(getActivity(), 20));
				} else {
					mPullDownContainer.setPullDownViewMarginBottom(BaseUtil.dp2px(getActivity(), 180));
				}
			} else {
				mSectionAdapter.reset(data.getTotalCount(), SECTION_SIZE);    
			}
			
			// The content adapter is built once; later pages replace its list, with download flags
			// read fresh.
			if (mSectionContentAdapter == null) {
				mContentListView.setAdapter(getContentAdapter(data.getTracks()));
			} else {
				mSectionContentAdapter.reset(toMyTracks(data.getTracks()));
			}
			
			mTotalTrackCount.setText(getString(R.string.total_track_count, data.getTotalCount()));
			// Range label example: page 3 of 120 tracks starts at 101, and toCount 150 is capped
			// at 120, giving "101~120".
			int toCount = (mCurrPage - 1) * SECTION_SIZE + SECTION_SIZE;
			mCurrSection.setText(getString(R.string.album_section, (mCurrPage - 1) * SECTION_SIZE + 1 + "~" + (toCount>data.getTotalCount() ? data.getTotalCount() : toCount)));
		}
		
		// Runs for both branches: clears the load flag, unchecks everything, disables download,
		// recomputes the bottom bar and closes the drawer so the new section is visible.
		mLoadingData = false;
		mCheckAllCheckBox.setChecked(false);
		mDownloadBtn.setEnabled(false);
		updateBottomBarInfo();
		changeEnvWithCheckStatus();
		dismissDialog();
		if (mPullDownContainer != null && mPullDownContainer.isShowing()) {
			mPullDownContainer.closePullDownPanel();
		}
	}
	
	/**
	 * Wraps each Track in a MyTrack and marks whether the downloader already has it. A null source
	 * gives an empty list; with no downloader, every isDownload keeps its default.
	 */
	private List<MyTrack> toMyTracks(List<Track> source) {
		List<MyTrack> result = new ArrayList<MyTrack>();
		if (source != null) {
			Downloader downloader = Downloader.getCurrentInstance();
			for (Track t : source) {
				MyTrack track = new MyTrack();
				track.setTrack(t);
				if (downloader != null) {
					track.isDownload = downloader.isAddToDownload(t);
				}
				result.add(track);
			}
		}
		return result;
		
	}
	
	private void showContentLayout(boolean show) {
		if (show) {
			mContentListView.setVisibility(View.VISIBLE);
			mTopInfoBar.setVisibility(View.VISIBLE);
			mBottomInfoBar.setVisibility(View.VISIBLE);
			mBottomBar.setVisibility(View.VISIBLE);
		} else {
			mContentListView.setVisibility(View.INVISIBLE);
			mTopInfoBar.setVisibility(View.INVISIBLE);
			mBottomInfoBar.setVisibility(View.INVISIBLE);
			mBottomBar.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Creates the adapter on the first call only; later calls return it and ignore the data passed
	 * in.
	 */
	protected SectionContentAdapter getContentAdapter(List<Track> data) {
		if (mSectionContentAdapter == null) {
			mSectionContentAdapter = new SectionContentAdapter(getActivity(), toMyTracks(data));
		}
		return mSectionContentAdapter;
	}
	
	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_album_section_download;
	}

	/**
	 * Applies to the tracks of the current section only. The caller updates the download button.
	 */
	private void toggleCheckAll(boolean isChecked) {
		if (mSectionContentAdapter != null) {
			if (isChecked) {
				mSectionContentAdapter.checkAll();
			} else {
				mSectionContentAdapter.uncheckAll();
			}
			updateBottomBarInfo();
		}
	}

	/**
	 * The dialog is built once, with a ProgressBar on a transparent window, and reused for every
	 * later load.
	 */
	private void showLoadingDialog() {
		if (mProgressDialog == null) {
			ProgressBar view = new ProgressBar(getActivity());
			view.setIndeterminate(false);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			view.setBackgroundResource(android.R.color.transparent);
			mProgressDialog = new LoadingDialog(getActivity(), R.style.ProgressDialog);
			mProgressDialog.setView(view);
			mProgressDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
		}
		mProgressDialog.show();
	}
	
	/**
	 * Does nothing when the dialog was never created or is already dismissed.
	 */
	private void dismissDialog() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}
	
	/**
	 * Download is enabled exactly when at least one track is checked; with no adapter the button
	 * is left as it is.
	 */
	private void changeEnvWithCheckStatus() {
		if (mSectionContentAdapter != null) {
			if (mSectionContentAdapter.isOneChecked()) {
				mDownloadBtn.setEnabled(true);
			} else {
				mDownloadBtn.setEnabled(false);
			}
		}
	}
	
	private class LoadingDialog extends AlertDialog {

		public LoadingDialog(Context context, int theme) {
			super(context, theme);
		}
    	
    }

	@Override
	public void onClick(View v) {
		// A click is handled only when OneClickHelper.onClick returns true for the view.
		if (OneClickHelper.getInstance().onClick(v)) {
			switch (v.getId()) {
			case R.id.back_img:
				finish();
				break;
			case R.id.downloading:
				startFragment(DownloadingFragment.class, null);
				break;
			case R.id.curr_section:
				if (mPullDownContainer != null) {
					if (mPullDownContainer.isShowing()) {
						mPullDownContainer.closePullDownPanel();
					} else {
						mPullDownContainer.openPullDownPanel();
					}
				}
				break;
			case R.id.download:
				// Queues the checked tracks, then after 1000 ms refreshes the adapter's download
				// status, recomputes the bar and button, and dismisses the dialog shown here.
				showLoadingDialog();
				List<MyTrack> tracks = mSectionContentAdapter.getCheckedTracks();
				DownloadTools.addTaskList(tracks);
				mContentListView.postDelayed(new Runnable() {

					@Override
					public void run() {
						if (mSectionContentAdapter != null) {
							mSectionContentAdapter.refreshDownloadStatus();
							updateBottomBarInfo();
							changeEnvWithCheckStatus();
						}
						dismissDialog();
					}
				}, 1000);
				break;
			case R.id.checkall:
				// By the time onClick runs, the CheckBox has already flipped, so isChecked gives
				// the new state.
				toggleCheckAll(((CheckBox)v).isChecked());
				
				changeEnvWithCheckStatus();
				break;
			case R.id.checkall_txt:
				// performClick routes a tap on the label through the checkall case, flipping the
				// box and applying it.
				mCheckAllCheckBox.performClick();
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * Sums the count and download size of the checked tracks. The bar is hidden when there is no
	 * adapter, no track, or no checked track.
	 */
	protected void updateBottomBarInfo() {
		int checkedItem = 0;
		long checkedFileLength = 0;
		if (mSectionContentAdapter != null) {
			if (mSectionContentAdapter.getCount() > 0) {
				List<MyTrack> tracks = mSectionContentAdapter.getListData();
				for (MyTrack track : tracks) {
					if (track.isChecked) {
						checkedItem++;
						checkedFileLength += track.getTrack().getDownloadSize();
					}
				}
				if (checkedItem > 0) {
					mBottomInfoBar.setVisibility(View.VISIBLE);
					
					// The stored storage index picks a volume path, the first one when the index is
					// past the list (its card removed). If that path is the system path, free space
					// comes from internal memory; otherwise from external memory.
					int storePosition = SharedPreferencesUtil.getInstance(getActivity()).getInt(ALiPrefConstants.STORE_POSITION_SETTING,0);
					if (storePosition >= StorageUtils.getVoldFilePaths().size()) {
						storePosition = 0;
					}
					
					double availableStorage;
					if(  StorageUtils.getVoldFilePaths().get(storePosition).equals(FileSizeUtil.getSysPath()) ){
						   availableStorage = FileSizeUtil.getAvailableInternalMemorySize();	
			        }
					else {
						 availableStorage = FileSizeUtil.getAvailableExternalMemorySize();
					}
					
					// When the checked total exceeds the free space, the bar shows a shortage
					// message instead of the count, the size (in MB with an "M" suffix) and the
					// free space.
					if (checkedFileLength > availableStorage) {
						mBottomInfoBar.setText(R.string.no_enough_storage);
					} else {
						String text = getString(R.string.select_counts_occupy_size,
									checkedItem,
									StringUtil.toMBFormatString(checkedFileLength)+"M", 
									StringUtil.getFriendlyFileSize(availableStorage));
							mBottomInfoBar.setText(text);
						}
				} else {
					mBottomInfoBar.setVisibility(View.GONE);
				}
			} else {
				mBottomInfoBar.setVisibility(View.GONE);
			}
		} else {
			mBottomInfoBar.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onBackPressed() {
		boolean handled;
		// A back press first closes an open section panel and consumes the press; otherwise the
		// base class handles it.
		if (mPullDownContainer != null && mPullDownContainer.isShowing()) {
			mPullDownContainer.closePullDownPanel();
			handled = true;
		} else {
			handled =super.onBackPressed();
		}
		return handled;
	}
	
}
