/*
 * Full-screen player screen that binds play/pause, previous/next, a seek bar, download, history
 * and a popup menu to XmPlayerManager, and reflects player, ad and download events back onto those
 * views. onResume registers this fragment, the ad listener and the download callback, and onPause
 * removes them, so the callbacks only touch views while the screen is in front. onResume also
 * calls loadData, which waits for the entry animation and then refreshes title, times, download
 * icon and button states through updateUI. mCurTrack is the state shared by updateUI, the download
 * button and the download callback. While an ad plays, both time labels show mAdDes and seeking is
 * disabled until the ad completes.
 */
package com.ximalaya.ting.android.htc.fragment.play;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.adapter.TabCommonAdapter;
import com.ximalaya.ting.android.framework.commoninterface.IHandleOk;
import com.ximalaya.ting.android.framework.download.Downloader;
import com.ximalaya.ting.android.framework.download.IDataCallback;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.BaseUtil;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.util.StringUtil;
import com.ximalaya.ting.android.framework.view.BlurableImageView;
import com.ximalaya.ting.android.framework.view.ProgressButton;
import com.ximalaya.ting.android.framework.view.pageindicator.CirclePageIndicator;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.activity.MainActivity;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
import com.ximalaya.ting.android.htc.fragment.mine.HistoryFragment;
import com.ximalaya.ting.android.htc.fragment.setting.AlarmSettingFragment;
import com.ximalaya.ting.android.htc.tools.ALiPrefConstants;
import com.ximalaya.ting.android.htc.tools.DialogSettingUtil;
import com.ximalaya.ting.android.htc.tools.DownloadTools;
import com.ximalaya.ting.android.htc.tools.PlayTools;
import com.ximalaya.ting.android.htc.tools.ToolUtil;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.advertis.Advertis;
import com.ximalaya.ting.android.opensdk.model.advertis.AdvertisList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.player.XmPlayerManager;
import com.ximalaya.ting.android.opensdk.player.advertis.IXmAdsStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.IXmPlayerStatusListener;
import com.ximalaya.ting.android.opensdk.player.service.XmPlayerException;
import com.ximalaya.ting.android.opensdk.util.NetworkType;

import java.util.ArrayList;
import java.util.List;

/**
 * 全屏播放页面
 */
public class PlayFragment extends BaseFragment2 implements View.OnClickListener,
		IXmPlayerStatusListener {

	/**
	 * Hosts three child pages (list, detail, related) and opens on the middle one.
	 */
	private ViewPager mPager;
	private CirclePageIndicator mIndicator;
	private TabCommonAdapter mAdapter;
	private BlurableImageView mBlurCoverBg;
	private View mRightSpace; // 进度条右侧未完成的背景
	private View mLeftSpace; // 进度条左侧已完成的背景
	
	/** 顶部View */
	private ImageView mCloseBtn;
	private TextView mTitle;
	
	/** 底部的按钮 */
	private ImageButton mPreBtn;
	private ImageButton mNextBtn;
	private ImageButton mDownloadBtn;
	private ImageButton mHistoryBtn;
	
	/** 播放/暂停按钮，这里带有加载动画 */
	private ProgressButton mPlayOrPauseBtn;
	/** 总的播放时间 */
	private TextView mTotalTimeTxt;
	/** 当前的播放时间 */
	private TextView mPlayedTimeTxt;
	
	private SeekBar mSeekBar;
	
	private ImageView mMenuBtn;
	private PopupWindow mMoreMenuPanel;
	private ProgressBar mWaittingProgressBar;
	
	/** 用于下载 */
	private Downloader downloader;   
		
	/**
	 * Last Track passed to updateUI; a model that is not a Track leaves it unchanged, so title and
	 * download actions keep referring to the previous track.
	 */
	private Track mCurTrack;
	/** 广告时，总时长的显示 */
	private String mAdDes = "广告";
	
	/**
	 * Created in initListener and registered or removed alongside this fragment in onResume and
	 * onPause.
	 */
	private IXmAdsStatusListener mAdsStatusListener;

	@Override
	public int getContainerLayoutId() {
		return R.layout.fra_player;
	}

	@Override
	protected View getNoContentView() {
		return null;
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
	protected void initUi(Bundle savedInstanceState) {
		// Loading is driven by onResume calling loadData, so the initial load is switched off
		// here.
		setShallLoadDataInit(false);
		mDownloadBtn = (ImageButton) findViewById(R.id.btn_to_download);
		mHistoryBtn = (ImageButton) findViewById(R.id.btn_history);
		mCloseBtn = (ImageView) findViewById(R.id.back_img);
		mPreBtn = (ImageButton) findViewById(R.id.btn_pre);
		mNextBtn = (ImageButton) findViewById(R.id.btn_next);
		mPlayOrPauseBtn = (ProgressButton) findViewById(R.id.btn_play);
		mPlayedTimeTxt = (TextView) findViewById(R.id.played_time);
		mTotalTimeTxt = (TextView) findViewById(R.id.total_time);
		
		mSeekBar = (SeekBar) findViewById(R.id.seekbar);
		mMenuBtn = (ImageView) findViewById(R.id.menu);
		
		mPager = (ViewPager) findViewById(R.id.pager);
		// Page order matters: index 0 is the play list, 1 the detail page selected below, 2 the
		// related sounds.
		List<TabCommonAdapter.FragmentHolder> fragList = new ArrayList<TabCommonAdapter.FragmentHolder>();
		
		TabCommonAdapter.FragmentHolder playListHolder = new TabCommonAdapter.FragmentHolder(PlayListFragment.class, null, null);
		fragList.add(playListHolder);
		TabCommonAdapter.FragmentHolder playDetailHolder = new TabCommonAdapter.FragmentHolder(PlayDetailFragment.class, null, null);
		fragList.add(playDetailHolder);
		
		TabCommonAdapter.FragmentHolder playRelativeHolder = new TabCommonAdapter.FragmentHolder(PlaySoundRelativeFragment.class, null, null);
		fragList.add(playRelativeHolder);
		mAdapter = new TabCommonAdapter(
				getChildFragmentManager(), fragList);
		
		mPager.setAdapter(mAdapter);
		mPager.setCurrentItem(1, false);
		// A limit of 3 is at least pages minus one, so all three child fragments stay alive while
		// swiping.
		mPager.setOffscreenPageLimit(3);
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator_dot);
		mIndicator.setViewPager(mPager);
		
		mBlurCoverBg = (BlurableImageView) findViewById(R.id.blur_cover);
		mBlurCoverBg.setTag(R.id.blur_lightness, 0); // 模糊亮度为0
		// Translucent dark tint shown before any cover is blurred; setBlurBackground reuses the
		// same color as its fallback.
		mBlurCoverBg.setBackgroundColor(Color.parseColor("#b3202332"));
		mBlurCoverBg.setTag(R.id.blur_image, true); // 标记为模糊图片
		
		mTitle = (TextView) findViewById(R.id.sound_title);

		mRightSpace = findViewById(R.id.right_seekbar_space);
		mLeftSpace = findViewById(R.id.left_seekbar_space);

		// Below Honeycomb the two fake progress backgrounds are hidden and the thumb offset is
		// zeroed; setFakeProgressBarDefault then skips them because it checks visibility.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mRightSpace.setVisibility(View.GONE);
			mLeftSpace.setVisibility(View.GONE);
			mSeekBar.setThumbOffset(0);
		} 
		
		initListener();
	}
	
	/** 更新顶部UI */
	private void updateUI(PlayableModel curTrack) {
		if(canUpdateUi()) {
			XmPlayerManager xpm = XmPlayerManager.getInstance(getActivity());
			refreshPlaying(xpm.isPlaying());
			mPlayedTimeTxt.setText("00:00");
			if(curTrack instanceof Track) {
				mCurTrack = (Track) curTrack;
			}
			if (mCurTrack != null) {
				mTotalTimeTxt.setText(StringUtil.toTime(mCurTrack.getDuration()));
				mTitle.setText(mCurTrack.getTrackTitle());
			} else {
				mTotalTimeTxt.setText(StringUtil.toTime(0));
				mTitle.setText("声音名称");
			}
			if(xpm.isAdsActive()) {
				mPlayedTimeTxt.setText(mAdDes);
				mTotalTimeTxt.setText(mAdDes);
				mSeekBar.setEnabled(false);
			} else {
				mSeekBar.setEnabled(true);
			}
			if(DownloadTools.isTrackDownloaded(mCurTrack)) {
				mDownloadBtn.setImageResource(R.drawable.btn_downloaded_player);
			} else {
				mDownloadBtn.setImageResource(R.drawable.btn_to_download_selector);
			}
			updateControlButtons();
		}
	}

	private void initListener() {
		mCloseBtn.setOnClickListener(this);
		mPreBtn.setOnClickListener(this);
		mNextBtn.setOnClickListener(this);
		mPlayOrPauseBtn.setOnClickListener(this);

		mDownloadBtn.setOnClickListener(this);
		mHistoryBtn.setOnClickListener(this);
		mMenuBtn.setOnClickListener(this);
		
		// Seeks only when the finger lifts, not on every change. The bar's max is the millisecond
		// duration from onPlayProgress, so getProgress is already in the unit seekTo receives.
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// 进度条拉动,通过seekTo改变当前播放进度
				XmPlayerManager.getInstance(getActivity()).seekTo(
						seekBar.getProgress());
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
			}
		});
		
		// Ad flow: onStartGetAdsInfo shows buffering, clears both progress values and makes the
		// fake bars transparent; onStartPlayAds ends buffering and shows the pause icon;
		// onCompletePlayAds shows the play icon, zeroes the times and restores the bar colors;
		// onError only restores the colors.
		mAdsStatusListener = new IXmAdsStatusListener() {

			@Override
			public void onStartPlayAds(Advertis ad, int position) {
				onBufferingStop();
				refreshPlaying(true);
				mSeekBar.setEnabled(false);
				mPlayedTimeTxt.setText(mAdDes);
				mTotalTimeTxt.setText(mAdDes);
			}

			@Override
			public void onStartGetAdsInfo() {
				onBufferingStart();

				setFakeProgressBarDefault(false);
				mSeekBar.setProgress(0);
				mSeekBar.setSecondaryProgress(0);
				mSeekBar.setEnabled(false);
			}

			@Override
			public void onGetAdsInfo(AdvertisList ads) {
			}

			@Override
			public void onError(int what, int extra) {
				setFakeProgressBarDefault(true);
			}

			@Override
			public void onCompletePlayAds() {				
				onBufferingStop();
				
				refreshPlaying(false);
				mSeekBar.setEnabled(true);
				mPlayedTimeTxt.setText("00:00");
				mTotalTimeTxt.setText("00:00");
				setFakeProgressBarDefault(true);
			}

			@Override
			public void onAdsStopBuffering() {
				onBufferingStop();
			}

			@Override
			public void onAdsStartBuffering() {
			}
		};
	}

	/**
	 * true paints the left space orange and the right space in the normal track color so they line
	 * up with the real bar; false makes both transparent. Views that are not VISIBLE are left
	 * alone.
	 */
	private void setFakeProgressBarDefault(boolean fitRealProgressBar) {
		if (mLeftSpace.getVisibility() == View.VISIBLE) {
			if (fitRealProgressBar) {
				mLeftSpace.setBackgroundColor(getResources().getColor(R.color.orange));
			} else {
				mLeftSpace.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
		}
		if (mRightSpace.getVisibility() == View.VISIBLE) {
			if (fitRealProgressBar) {
				mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_bg));
			} else {
				mRightSpace.setBackgroundColor(getResources().getColor(R.color.transparent));
			}
		}
	}
	 
	/*
	 * 设置图片背景
	 */
	public void setBlurBackground(String url, Drawable drawable) {

		// A blurred bitmap already cached under url + "/blur" is reused directly. Otherwise a null
		// drawable falls back to the dark tint and clears the resource url, and a BitmapDrawable
		// is blurred under that same key. For a TransitionDrawable the last layer, the image being
		// faded in, is blurred if it is a bitmap. Other drawable types leave the background
		// unchanged.
		Bitmap bitmap = ImageManager.from(getActivity())
				.getFromMemCache(url + "/blur");
		if (bitmap != null) {
			mBlurCoverBg.setImageBitmap(bitmap);
		} else {
			if (drawable == null) {
				mBlurCoverBg.setImageDrawable(new ColorDrawable(
						Color.parseColor("#b3202332")));
				
				mBlurCoverBg.setResourceUrl(null);
			} else {
				if (drawable instanceof BitmapDrawable) {
					mBlurCoverBg.blur(drawable, url + "/blur", true);
				} else if (drawable instanceof TransitionDrawable) {
					TransitionDrawable transitionDrawable = (TransitionDrawable) drawable;
					int count = transitionDrawable.getNumberOfLayers();
					Drawable d = transitionDrawable.getDrawable(count - 1);
					if (d instanceof BitmapDrawable) {
						mBlurCoverBg.blur(d, url + "/blur", true);
					} else {
						mBlurCoverBg.setImageDrawable(new ColorDrawable(
								Color.parseColor("#b3202332")));
						
						mBlurCoverBg.setResourceUrl(null);
					}
				}

			}
		}
	}
	
	
	@Override
	protected void loadData() {
		// Deferring the refresh until the fragment's animation ends avoids updating views
		// mid-transition; the track is read fresh from PlayTools at that moment.
		doAfterAnimation(new IHandleOk() {
			@Override
			public void onReady() {
				updateUI(PlayTools.getCurTrack(getActivity()));
			}
		});
	}

	private void refreshPlaying(boolean playing){
		if(playing) {
			mPlayOrPauseBtn.setBackgroundResource(R.drawable.btn_player_pause_selector);
		} else {
			mPlayOrPauseBtn.setBackgroundResource(R.drawable.btn_player_play_selector);
		}
	}
	
	@Override
	public void onPlayProgress(int currPos, int duration) {
		updateProgress(currPos, duration);
		// A local source is fully available, so the buffered part fills the whole bar on every
		// tick.
		if (!XmPlayerManager.getInstance(getActivity()).isOnlineSource()) {
			mSeekBar.setSecondaryProgress(mSeekBar.getMax());
		}
	}

	@Override
	public boolean onError(final XmPlayerException exception) {
		// Clears both the pause icon and any buffering spinner left running before the failure.
		refreshPlaying(false);
		mPlayOrPauseBtn.stopLoadingAnimation();
		return true;
	}

	@Override
	public void onPlayStart() {
		refreshPlaying(true);
	}

	@Override
	public void onPlayPause() {
		refreshPlaying(false);
	}

	@Override
	public void onPlayStop() {
		refreshPlaying(false);
	}

	@Override
	public void onSoundPlayComplete() {
		refreshPlaying(false);
	}

	@Override
	public void onSoundPrepared() {
	}

	@Override
	public void onSoundSwitch(PlayableModel lastModel, PlayableModel curModel) {
		updateUI(curModel);
		updateControlButtons();
	}

	@Override
	public void onBufferingStart() {
		// Seeking is blocked while buffering and re-enabled in onBufferingStop; the ad listener
		// reuses both methods.
		mSeekBar.setEnabled(false);
		mPlayOrPauseBtn.startLoadingAnimation();
	}

	@Override
	public void onBufferingStop() {
		mSeekBar.setEnabled(true);
		mPlayOrPauseBtn.stopLoadingAnimation();
	}

	@Override
	public void onBufferProgress(int percent) {
		// Local sources are treated as fully buffered. At 100 the secondary progress fills the bar
		// and the right space turns darker. Otherwise the duration in seconds is scaled to
		// milliseconds to match the bar's max: a 200 s track at 40 percent gives 200 * 40 * 1000 /
		// 100 = 80000.
		if (!XmPlayerManager.getInstance(getActivity()).isOnlineSource()) {
			percent = 100;
		}
		if (percent == 100) {
			mSeekBar.setSecondaryProgress(mSeekBar.getMax());

			mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_bg_dark));
		} else {
			mRightSpace.setBackgroundColor(getResources().getColor(R.color.playerprogress_bg));

			// Reads the current sound from the player, not mCurTrack, so the value follows the
			// track actually buffering.
			PlayableModel model = XmPlayerManager.getInstance(
					getActivity().getApplicationContext()).getCurrSound();
			Track curTrack = null;
			if (model instanceof Track) {
				curTrack = (Track) model;
			}
			if (curTrack != null) {
				mSeekBar.setSecondaryProgress(curTrack.getDuration()
						* percent * 1000 / 100);
			}
		}
	}

	private void updateProgress(int currPos, int duration) {
		// Max is reset on every tick from the player's duration, so the bar adapts when the track
		// changes. The labels divide by 1000 to pass seconds to toTime.
		mSeekBar.setMax(duration);
		mSeekBar.setProgress(currPos);
		mPlayedTimeTxt.setText(StringUtil.toTime(currPos / 1000));
		mTotalTimeTxt
				.setText(StringUtil.toTime(duration / 1000));
	}

	/**
	 * Each button's enabled state mirrors whether the player's queue has a sound in that
	 * direction; onClick checks the same queries again before acting.
	 */
	private void updateControlButtons() {
		XmPlayerManager manager = XmPlayerManager.getInstance(getActivity());
		if (manager.hasNextSound()) {
			mNextBtn.setEnabled(true);
		} else {
			mNextBtn.setEnabled(false);
		}

		if (manager.hasPreSound()) {
			mPreBtn.setEnabled(true);
		} else {
			mPreBtn.setEnabled(false);
		}
	}
	
	/** 点击更多按钮后, 显示的选择面板 */
	private void showOperationChooser(View v) {
		// Both menu actions are routed to this fragment's onClick. The empty BitmapDrawable
		// background together with outside-touchable and focusable lets a tap outside the popup
		// dismiss it. The popup is anchored under the menu button and shifted 70 dp to the left.
		View contentView = LayoutInflater.from(getActivity()).inflate(R.layout.view_player_menu, null);
		contentView.findViewById(R.id.action_1).setOnClickListener(this);
		contentView.findViewById(R.id.action_2).setOnClickListener(this);
		mMoreMenuPanel = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mMoreMenuPanel.setBackgroundDrawable(new BitmapDrawable());
		mMoreMenuPanel.setOutsideTouchable(true);
		mMoreMenuPanel.setFocusable(true);
		mMoreMenuPanel.showAsDropDown(v, BaseUtil.dp2px(getActivity(), -70), 0);
	}

	@Override
	public void onClick(View v) {
		// OneClickHelper filters repeated taps; when it returns false the click is dropped before
		// any action.
		if (!OneClickHelper.getInstance().onClick(v)) {
			return;
		}
		int id = v.getId();
		switch (id) {
		case R.id.back_img:
			// 返回
			Activity act = getActivity();
			// Going back is handed to MainActivity; under any other host activity the tap does
			// nothing.
			if(act instanceof MainActivity) {
				MainActivity mainAct = (MainActivity) act;
				mainAct.onbackPlayFragment();
			}
			break;
		case R.id.btn_play:
			// 开始/暂停按钮
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_PLAY);
			XmPlayerManager xpm = XmPlayerManager.getInstance(getActivity());
			// Toggles: pauses when playing, otherwise starts through PlayTools.
			if (xpm.isPlaying()) {
				xpm.pause();
			} else {
				PlayTools.play(getActivity());
			}
			break;
		case R.id.btn_next:
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_NEXT);
			// 下一首播放
			if (XmPlayerManager.getInstance(getActivity()).hasNextSound()) {
				PlayTools.playNext(getActivity());
			} else {
				showToastLong("已经是最后一首");
			}
			break;
		case R.id.btn_to_download:
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_DOWNLOAD);
			// 下载
			if (mCurTrack != null) {
				NetworkType.NetWorkType type = NetworkType.getNetWorkType(getActivity());
				if (type == NetworkType.NetWorkType.NETWORKTYPE_INVALID) {
					showToastShort("当前没有网络");
					return;
				}
				if (!DownloadTools.isTrackDownloaded(mCurTrack)) {
					if(DownloadTools.addTask(mCurTrack)) {
						mDownloadBtn.setImageResource(R.drawable.btn_downloaded_player);
						showToastShort("开始下载当前声音");						
					}
				} 
			}
			break;
		case R.id.btn_pre:
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_LAST);
			// 上一首播放
			if (XmPlayerManager.getInstance(getActivity()).hasPreSound()) {
				PlayTools.playPre(getActivity());
			} else {
				showToastLong("已经是第一首");
			}
			break;		
		case R.id.btn_history:
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_HISTORY);
			// 历史栏目按钮
			HistoryFragment historyFrag = HistoryFragment.newInstance(true);
			startFragment(historyFrag);
			break;
		case R.id.menu:
			// 更多选择按钮
			showOperationChooser(v);
			break;
		case R.id.action_1:
			// 闹钟设置
			if(mMoreMenuPanel != null) {
				mMoreMenuPanel.dismiss();
			}
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_CLOCK);
			Bundle bundle = new Bundle();
			bundle.putInt("from", AlarmSettingFragment.FROM_PLAYING_SOUND);
			startFragment(AlarmSettingFragment.class, bundle);

			break;
		case R.id.action_2:
			// 定时关闭
			if(mMoreMenuPanel != null) {
				mMoreMenuPanel.dismiss();
			}
			ToolUtil.onEvent(getActivity(), EventStatisticsIds.PLAYER_TIMING);
			// Timed shutdown dialog, bound to the TIMER_SWITCH_SETTING preference.
			DialogSettingUtil timerDialog = new DialogSettingUtil(getActivity(), null, ALiPrefConstants.TIMER_SWITCH_SETTING);
			timerDialog.showSetDialog();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Each registration here is paired with a removal in onPause, keeping callbacks to the
		// visible period.
		XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(this);
		XmPlayerManager.getInstance(getActivity()).addAdsStatusListener(mAdsStatusListener);
		loadData();
		
		// The downloader may not exist yet, in which case no download callback is registered.
		downloader = Downloader.getCurrentInstance(); 
        if(downloader!=null){
        	downloader.addDownLoadListener(mDownloadCallback);                                     
        } 
        
	}
	
	@Override
	public void onPause() {
		super.onPause();
		XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
		XmPlayerManager.getInstance(getActivity()).removeAdsStatusListener(mAdsStatusListener);
		// Fetches the downloader again instead of using the field, and removes the callback only
		// if one exists.
		Downloader downloader = Downloader.getCurrentInstance();
		if(downloader!=null){
        	downloader.removeDownLoadListener(mDownloadCallback);
        }
	}
 
	/** 下载的回调 */
	private IDataCallback mDownloadCallback = new IDataCallback() {  
		@Override
		public void onUpdateTrack(Track model) {
			
		}
		@Override
		public void onStartNewTask(Track model) {
			// When a newly started task equals the current track, the download icon switches to
			// the downloaded state, which also covers downloads started elsewhere.
			if( mCurTrack!=null && mCurTrack.equals(model)){
				mDownloadBtn.setImageResource(R.drawable.btn_downloaded_player);
			}
		}
		@Override
		public void onError(Track model) {
			
		}
		@Override
		public void onDownloadProgress(Track model) {
		
		}

		@Override
		public void onDelete() {
			
		}
		@Override
		public void onComplete(Track model) {

		}
		@Override
		public void onCancel(Track model) {
		  
		}
	};


   
}
