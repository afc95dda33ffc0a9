/*
 * Shows a compact play bar for the shared XmPlayerManager: cover, track title, album title, a
 * play/pause button and a next button. loadData restores the history playlist when the player has
 * no current sound, either at once or after the player connects. Player and ad callbacks then
 * drive two refresh paths: refreshPlaying swaps only the play/pause background, and refreshPlayBar
 * reloads cover, titles and next-button state, but only when the current track has changed.
 * Listeners are added in onResume and removed in onDestroy. The connect callback is cleared in
 * onDestroyView.
 */
package com.ximalaya.ting.android.htc.fragment.play;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ximalaya.ting.android.framework.manager.HistoryManager;
import com.ximalaya.ting.android.framework.manager.ImageManager;
import com.ximalaya.ting.android.framework.util.OneClickHelper;
import com.ximalaya.ting.android.framework.view.ProgressButton;
import com.ximalaya.ting.android.htc.R;
import com.ximalaya.ting.android.htc.constacts.EventStatisticsIds;
import com.ximalaya.ting.android.htc.fragment.BaseFragment2;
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

import java.util.List;

/**
 * 播放栏
 */
public class PlayBarFragment extends BaseFragment2 implements IXmPlayerStatusListener, View.OnClickListener {
    /**
     * Built in initUi and registered with the player in onResume, so initUi must run before
     * onResume. The same instance is removed in onDestroy.
     */
    private IXmAdsStatusListener mAdsStatusListener;
    private ImageView mCover;
    private TextView mTitleTv, mAlbumTitleTv;
    private ImageButton mNextBtn;
    private ProgressButton mPlayOrPauseBtn;
    /**
     * Last track drawn by refreshPlayBar. Its id is compared with the player's current track so
     * cover and titles are reloaded only on a change.
     */
    private Track mCurrPlayingTrack = null ;

    @Override
    protected View getLoadingView() {
        return null;
    }

    @Override
    protected View getNoContentView() {
        return null;
    }

    @Override
    protected View getNetworkErrorView() {
        return null;
    }

    @Override
    public int getContainerLayoutId() {
        return R.layout.fra_play_bar;
    }

    @Override
    protected void initUi(Bundle savedInstanceState) {
        mCover = (ImageView) findViewById(R.id.cover);
        mNextBtn = (ImageButton) findViewById(R.id.btn_next);
        mPlayOrPauseBtn = (ProgressButton) findViewById(R.id.btn_play);
        mTitleTv = (TextView) findViewById(R.id.title_tv);
        mAlbumTitleTv = (TextView) findViewById(R.id.desc_tv);
        View playBarRoot = findViewById(R.id.play_bar_root);
        // The root, player_layout, play and next views all share this onClick, which tells them
        // apart by view id.
        playBarRoot.setOnClickListener(this);
        mNextBtn.setOnClickListener(this);
        mPlayOrPauseBtn.setOnClickListener(this);
        findViewById(R.id.player_layout).setOnClickListener(this);
        // Ad events reuse the buffering and play-state hooks: fetching ad info starts the loading
        // animation, and an ad starting stops it and shows the pause icon. An ad completing or its
        // buffering ending stops the animation, and completion shows the play icon.
        mAdsStatusListener = new IXmAdsStatusListener() {

            @Override
            public void onStartPlayAds(Advertis advertis, int position) {
                onBufferingStop();
                refreshPlaying(true);
            }

            @Override
            public void onStartGetAdsInfo() {
                onBufferingStart();
            }

            @Override
            public void onGetAdsInfo(AdvertisList advertisList) {

            }

            @Override
            public void onError(int what, int extra) {

            }

            @Override
            public void onCompletePlayAds() {
                onBufferingStop();
                refreshPlaying(false);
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

    @Override
    protected void loadData() {
        XmPlayerManager playerManager = XmPlayerManager.getInstance(getActivity().getApplicationContext());
        // With no current sound, the saved history playlist is handed to the player before the bar
        // is drawn. Without this, a fresh start would show the no-track tip even when history
        // exists.
        if (playerManager.isConnected()) {
            if (playerManager.getCurrSound() == null) {
                HistoryManager historyManager = HistoryManager.getInstance(getActivity().getApplicationContext());
                Track track = historyManager.setHistoryPlayListToPlayer();
                if (track != null) {
                    onPlayProgress(track.getLastPlayedMills(), track.getDuration() * 1000);
                }
            }
            refreshPlayBar();
        } else {
            // The player service is not bound yet, so the same restore runs on connect. In this
            // path the bar is also hidden when history yields no track. onDestroyView clears this
            // listener.
            playerManager.setOnConnectedListerner(new XmPlayerManager.IConnectListener() {
                @Override
                public void onConnected() {
                    // The callback may fire after the view is gone. getActivity() and the views
                    // are touched only while canUpdateUi() allows it.
                    if (canUpdateUi()) {
                        XmPlayerManager playerManager = XmPlayerManager.getInstance(getActivity().getApplicationContext());
                        if (playerManager.getCurrSound() == null) {
                            HistoryManager historyManager = HistoryManager.getInstance(getActivity().getApplicationContext());
                            Track track = historyManager.setHistoryPlayListToPlayer();
                            if (track != null) {
                                onPlayProgress(track.getLastPlayedMills(), track.getDuration() * 1000);
                            } else {
                                setPlayBarVisible(false);
                            }
                        }
                        refreshPlayBar();
                    }
                }
            });
        }
    }

    @Override
    public void onPlayStart() {
        // Refreshes the track details before the icon. refreshPlayBar sets the icon from
        // isPlaying() itself, and the explicit true keeps the pause icon even if that flag lags
        // behind this event.
        refreshPlayBar();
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
        // A switch alone changes the track, not play state. refreshPlayBar picks up the new id and
        // redraws cover, titles and next button.
        refreshPlayBar();
    }

    @Override
    public void onBufferingStart() {
        mPlayOrPauseBtn.startLoadingAnimation();
    }

    @Override
    public void onBufferingStop() {
        mPlayOrPauseBtn.stopLoadingAnimation();
    }

    @Override
    public void onBufferProgress(int percent) {

    }

    @Override
    public void onPlayProgress(int currPos, int duration) {

    }

    @Override
    public boolean onError(XmPlayerException exception) {
        refreshPlayBar();
        // Buffering may have started before the failure. Stopping the animation here keeps the
        // spinner from running forever.
        mPlayOrPauseBtn.stopLoadingAnimation();
        showToastLong(R.string.net_error);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listeners are added on every resume and removed only in onDestroy, so the bar keeps
        // reacting to player events while the fragment is paused.
        XmPlayerManager.getInstance(getActivity()).addAdsStatusListener(mAdsStatusListener);
        XmPlayerManager.getInstance(getActivity()).addPlayerStatusListener(this);
        // Syncs the icon with play-state changes that happened while the fragment was not resumed.
        refreshPlaying(XmPlayerManager.getInstance(getActivity()).isPlaying());
        refreshPlayBar();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        XmPlayerManager.getInstance(getActivity()).removePlayerStatusListener(this);
        XmPlayerManager.getInstance(getActivity()).removeAdsStatusListener(mAdsStatusListener);
        super.onDestroy();
    }

    private void refreshPlaying(boolean isPlaying) {
        // The null check lets ad or player callbacks arrive before initUi has bound the button
        // without failing.
        if (mPlayOrPauseBtn != null) {
            if (isPlaying) {
                mPlayOrPauseBtn.setBackgroundResource(R.drawable.btn_pause_selector);
            } else {
                mPlayOrPauseBtn.setBackgroundResource(R.drawable.btn_play_selector);
            }
        }
    }

    private void refreshPlayBar() {
        if (canUpdateUi()) {
            XmPlayerManager playerManager = XmPlayerManager.getInstance(getActivity().getApplicationContext());
            refreshPlaying(playerManager.isPlaying());
            PlayableModel model = playerManager.getCurrSound();
            Track currTrack = null;
            if (model instanceof Track) {
                currTrack = (Track) model;
            }

            // Reloads when either side is null or the ids differ. For example, a cached id of 5
            // and a current id of 5 skip the block. Because the next button is updated only inside
            // this block, a playlist change that keeps the same track does not refresh it.
            if(mCurrPlayingTrack == null || currTrack == null || currTrack.getDataId() != mCurrPlayingTrack.getDataId()) {
                mCurrPlayingTrack = currTrack;
                if (mCurrPlayingTrack != null) {
                    // Prefers the middle cover and falls back to the small one when the middle URL
                    // is empty. bg_track is the placeholder.
                    ImageManager.from(getActivity().getApplicationContext()).displayImage(mCover,
                            TextUtils.isEmpty(mCurrPlayingTrack.getCoverUrlMiddle()) ? mCurrPlayingTrack.getCoverUrlSmall() : mCurrPlayingTrack.getCoverUrlMiddle(), R.drawable.bg_track);
                    mTitleTv.setText(mCurrPlayingTrack.getTrackTitle());
                    // A track without an album shows an empty album line instead of failing on the
                    // null album.
                    mAlbumTitleTv.setText((mCurrPlayingTrack.getAlbum() == null) ? "" : mCurrPlayingTrack.getAlbum().getAlbumTitle());
                } else {
                    // The album line is cleared too, so the previous album title does not stay on
                    // screen.
                    mTitleTv.setText(R.string.no_play_track_tip);
                    mAlbumTitleTv.setText("");
                }
                updateControlButtons();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the connect callback from loadData so it cannot fire into a destroyed view.
        XmPlayerManager.getInstance(getActivity().getApplicationContext()).setOnConnectedListerner(null);
    }

    @Override
    public void onClick(View v) {
        // Any click that OneClickHelper rejects is dropped before statistics or player calls are
        // made.
        if (!OneClickHelper.getInstance().onClick(v)) {
            return;
        }
        XmPlayerManager xpm = XmPlayerManager.getInstance(getActivity());
        switch (v.getId()) {
            case R.id.play_bar_root:
            case R.id.player_layout:
                ToolUtil.onEvent(getActivity(), EventStatisticsIds.MINIPLAY_CLICK);
                showPlayFragment();
                break;
            case R.id.btn_play:
                ToolUtil.onEvent(getActivity(), EventStatisticsIds.MINIPLAY_PLAY);
                PlayableModel cur = xpm.getCurrSound();
                // With no current sound the play button does nothing. Otherwise it toggles between
                // pause() and PlayTools.play.
                if (cur != null) {
                    if (xpm.isPlaying()) {
                        xpm.pause();
                    } else {
                        PlayTools.play(getActivity());
                    }
                }
                break;
            case R.id.btn_next:
                ToolUtil.onEvent(getActivity(), EventStatisticsIds.MINIPLAY_NEXT);
                PlayableModel curTrack = xpm.getCurrSound();
                if (curTrack != null) {
                    PlayTools.playNext(getActivity());
                }
                break;
        }
    }

    private void updateControlButtons() {
        int currentIndex = XmPlayerManager.getInstance(getActivity()).getCurrentIndex();
        List<Track> playlist = XmPlayerManager.getInstance(getActivity()).getPlayList();
        // With no playlist there is nothing to advance to, so next is disabled and the index is
        // not checked.
        if (playlist == null || playlist.isEmpty()) {
            mNextBtn.setEnabled(false);
            return;
        }
        int totalSize = XmPlayerManager.getInstance(getActivity()).getPlayList().size();
        // Next is enabled unless the current index is the last one. Size 1, index 0 gives
        // disabled. Size 3 gives enabled at 0 and 1, disabled at 2. An index outside 0..size-1,
        // such as -1, reaches the final branch and is enabled.
        if (currentIndex == 0) {
            if (totalSize == 1) {
                mNextBtn.setEnabled(false);
            } else {
                mNextBtn.setEnabled(true);
            }
        } else if (currentIndex == (totalSize - 1)) {
            //the last item in playlist
            mNextBtn.setEnabled(false);
        } else {
            mNextBtn.setEnabled(true);
        }
    }
}
