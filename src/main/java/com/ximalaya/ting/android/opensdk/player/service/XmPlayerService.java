package com.ximalaya.ting.android.opensdk.player.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import com.ximalaya.ting.android.opensdk.constants.DTransferConstants;
import com.ximalaya.ting.android.opensdk.datatrasfer.CommonRequest;
import com.ximalaya.ting.android.opensdk.datatrasfer.IDataCallBack;
import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.track.CommonTrackList;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import com.ximalaya.ting.android.opensdk.model.track.TrackList;
import com.ximalaya.ting.android.opensdk.player.receive.WireControlReceiver;
import com.ximalaya.ting.android.player.XMediaplayerImpl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The player: a local service holding the media player and the play list. It plays the current
 * track (its downloaded file when the download-path callback gives one, else its play URL), moves
 * through the list by the play mode, and reports to one status listener (XmPlayerManager fans it
 * out). Each sound keeps where it was left on its model (lastPlayedMills) and starts there again.
 * Everything runs on the main thread.
 */
public class XmPlayerService extends Service {
    /**
     * Values of mState. onPrepared acts only in STATE_PREPARING, and onCompletion acts only in
     * STATE_PLAYING.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_STOPPED = 5;
    private static final int STATE_COMPLETED = 6;
    private static final int STATE_ERROR = 7;
    /**
     * Milliseconds between progress reports while a sound plays.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    /**
     * Set in onCreate. onDestroy clears it only if it still points to this instance, so a newer
     * service created first keeps its place.
     */
    private static XmPlayerService sInstance;

    private final IBinder mBinder = new LocalBinder();
    private final XmPlayListControl mListControl = new XmPlayListControl();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private XMediaplayerImpl mPlayer;
    private int mState = STATE_IDLE;
    private boolean mPlayWhenPrepared;
    private String mCurPlayUrl;
    private IXmPlayerStatusListener mStatusListener;
    private IXmGetDownloadPlayPathCallback mDownloadPathCallback;
    private IXmDataCallback mPlayListChangeListener;

    // Paging of a list that came from a request: its parameters, the pages held, and whether the
    // list was reversed since (then the next page goes the other way).
    private Map<String, String> mParams;
    private int mTotalPage;
    private int mMinPage;
    private int mMaxPage;
    private boolean mReversed;

    public class LocalBinder extends Binder {
        public XmPlayerService getService() {
            return XmPlayerService.this;
        }
    }

    /** The running service, or null when it is not created. */
    public static XmPlayerService getPlayerSrvice() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mPlayer = XmMediaPlayerFactory.getMediaPlayer(this);
        mPlayer.setOnPlayerStatusListener(mPlayerListener);
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.registerMediaButtonEventReceiver(new ComponentName(this, WireControlReceiver.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not recreate the service after killing it; the service lives through
        // binding.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed before release, so no pending progress tick reads a released player.
        mHandler.removeCallbacks(mProgressTask);
        mPlayer.release();
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (am != null)
            am.unregisterMediaButtonEventReceiver(new ComponentName(this, WireControlReceiver.class));
        if (sInstance == this)
            sInstance = null;
    }

    public void setPlayerStatusListener(IXmPlayerStatusListener listener) {
        mStatusListener = listener;
    }

    public void setDownloadPlayPathCallback(IXmGetDownloadPlayPathCallback callback) {
        mDownloadPathCallback = callback;
    }

    public void setPlayListChangeListener(IXmDataCallback callback) {
        mPlayListChangeListener = callback;
    }

    // ---- play list ----

    /** Makes tracks the list with index current, without playing; the sound switch is reported. */
    public void setPlayList(List<Track> tracks, int index) {
        // Taken before the list changes, so the switch is reported from the old sound.
        PlayableModel last = getCurrSound();
        // Stopping keeps the old sound's position on its model before the list is replaced.
        stopPlay();
        setList(tracks, index, null);
        // Leaves the state idle, so a later startPlay plays the new current track.
        resetPlayer();
        PlayableModel cur = getCurrSound();
        if (cur != null && mStatusListener != null)
            mStatusListener.onSoundSwitch(last, cur);
    }

    public void setPlayList(CommonTrackList<Track> list, int index) {
        PlayableModel last = getCurrSound();
        stopPlay();
        setList(list == null ? null : list.getTracks(), index, list);
        resetPlayer();
        PlayableModel cur = getCurrSound();
        if (cur != null && mStatusListener != null)
            mStatusListener.onSoundSwitch(last, cur);
    }

    /** Makes tracks the list and plays the one at index. */
    public void playList(List<Track> tracks, int index) {
        // The player is not stopped first. play reads last's position from the player before
        // resetting it.
        PlayableModel last = getCurrSound();
        setList(tracks, index, null);
        play(index, last);
    }

    public void playList(CommonTrackList<Track> list, int index) {
        PlayableModel last = getCurrSound();
        setList(list == null ? null : list.getTracks(), index, list);
        play(index, last);
    }

    /** The tracks are copied: callers keep their own list (adapters show it). */
    private void setList(List<Track> tracks, int index, CommonTrackList<Track> paging) {
        mListControl.setPlayList(tracks, index);
        // A new list starts in its own order.
        mReversed = false;
        // Copied so the caller's later changes do not reach the paging. Null when the list did not
        // come from a request, which turns paging off.
        mParams = paging == null || paging.getParams() == null ? null
                : new HashMap<String, String>(paging.getParams());
        mTotalPage = paging == null ? 0 : paging.getTotalPage();
        if (mParams != null) {
            // The list holds whole pages up to the one last requested; e.g. 60 tracks by 20 up
            // to page 3 are pages 1 to 3.
            mMaxPage = parseInt(mParams.get(DTransferConstants.PAGE), 1);
            // A missing or non-numeric page size falls back to the default.
            int count = parseInt(mParams.get(DTransferConstants.PAGE_SIZE),
                    DTransferConstants.DEFAULT_PAGE_SIZE);
            // This is ceiling division: e.g. 45 tracks by 20 make 3 pages. An empty list still
            // counts as 1.
            int pages = Math.max(1, (mListControl.getPlayListSize() + count - 1) / count);
            // e.g. page 3 with 3 pages held gives 1. The result is clamped at 1 when the list
            // holds more tracks than the pages up to mMaxPage.
            mMinPage = Math.max(1, mMaxPage - pages + 1);
        }
    }

    /** The list with its paging (page = the last page held); 0 total pages means unknown. */
    public CommonTrackList<Track> getCommonTrackList() {
        CommonTrackList<Track> list = CommonTrackList.newInstance();
        list.getTracks().addAll(mListControl.getPlayList());
        if (mParams != null) {
            Map<String, String> params = new HashMap<String, String>(mParams);
            // PAGE is overwritten with the highest page held, which may lie past the page first
            // requested.
            params.put(DTransferConstants.PAGE, "" + mMaxPage);
            TrackList page = new TrackList();
            page.setParams(params);
            list.updateCommonParams(page);
        }
        return list;
    }

    public List<Track> getPlayList() {
        // This is a copy; changing it leaves the play list alone.
        return new ArrayList<Track>(mListControl.getPlayList());
    }

    public int getPlayListSize() {
        return mListControl.getPlayListSize();
    }

    public int getCurrentIndex() {
        return mListControl.getCurrentIndex();
    }

    public Track getTrack(int index) {
        return mListControl.getTrack(index);
    }

    public PlayableModel getCurrSound() {
        return mListControl.getCurrentTrack();
    }

    public boolean hasNextSound() {
        return mListControl.getNextIndex(false) >= 0;
    }

    public boolean hasPreSound() {
        return mListControl.getPreIndex() >= 0;
    }

    public void setPlayMode(XmPlayListControl.PlayMode mode) {
        mListControl.setPlayMode(mode);
    }

    /** Reverses the list; the current sound stays current. */
    public void permutePlayList() {
        mListControl.permute();
        // Flipping this swaps which way the next and previous page are fetched. Pages brought in
        // later are reversed to match.
        mReversed = !mReversed;
    }

    public void removeListByIndex(int index) {
        mListControl.removeByIndex(index);
    }

    /** Stops and empties the list; a sound switch to nothing is reported. */
    public void resetPlayList() {
        PlayableModel last = getCurrSound();
        stopPlay();
        mListControl.reset();
        // With paging off, getNextPlayList and getPrePlayList report an empty page with no more to
        // come.
        mParams = null;
        resetPlayer();
        if (last != null && mStatusListener != null)
            mStatusListener.onSoundSwitch(last, null);
    }

    /** Fetches the page after the list; the result goes to the play-list change listener. */
    public void getNextPlayList() {
        // Once the list is reversed, the page after the list is the one before the lowest page
        // held.
        loadPage(!mReversed, true, null);
    }

    /** Fetches the page before the list. */
    public void getPrePlayList() {
        loadPage(mReversed, false, null);
    }

    /**
     * forward: the page after the highest held, else the one before the lowest. isNextPage: the
     * tracks go to the end of the list, else to its front. then, when given, runs once the page
     * is in or failed; with no page to fetch, nothing is said and false is returned.
     */
    private boolean loadPage(final boolean forward, final boolean isNextPage, final Runnable then) {
        // There is no page to fetch when paging is off, when going forward past the known last
        // page, or when going back from page 1. An unknown total (0) never stops paging forward.
        boolean none = mParams == null
                || (forward ? mTotalPage > 0 && mMaxPage >= mTotalPage : mMinPage <= 1);
        if (none) {
            // Only direct calls hear of an empty page. play gets false and prepares the sound
            // itself.
            if (then == null)
                notifyPage(new ArrayList<Track>(), false, isNextPage);
            return false;
        }
        // The identity of the map marks the list this request belongs to; setList and
        // resetPlayList replace the map.
        final Map<String, String> requestOf = mParams;
        final int page = forward ? mMaxPage + 1 : mMinPage - 1;
        // A copy, so PAGE in mParams keeps the last page held.
        Map<String, String> params = new HashMap<String, String>(mParams);
        params.put(DTransferConstants.PAGE, "" + page);
        CommonRequest.getTracks(params, new IDataCallBack<TrackList>() {
            @Override
            public void onSuccess(TrackList result) {
                // the list was replaced meanwhile
                if (mParams != requestOf)
                    return;
                // another request brought this page in meanwhile
                boolean held = page != (forward ? mMaxPage + 1 : mMinPage - 1);
                List<Track> tracks = new ArrayList<Track>();
                // A page already held gives no tracks, so nothing is added twice.
                if (!held && result != null && result.getTracks() != null)
                    tracks.addAll(result.getTracks());
                // A zero or missing total keeps the one already known.
                if (result != null && result.getTotalPage() > 0)
                    mTotalPage = result.getTotalPage();
                boolean hasMore;
                if (forward) {
                    if (!tracks.isEmpty())
                        mMaxPage = page;
                    hasMore = (held || !tracks.isEmpty()) && (mTotalPage <= 0 || mMaxPage < mTotalPage);
                } else {
                    // Min, because another request may already have gone lower. The value moves
                    // down even for an empty page.
                    mMinPage = Math.min(mMinPage, page);
                    hasMore = mMinPage > 1;
                }
                // A reversed list holds its pages reversed, so each new page is reversed before it
                // is joined.
                if (mReversed)
                    Collections.reverse(tracks);
                mListControl.addTracks(tracks, !isNextPage);
                notifyPage(tracks, hasMore, isNextPage);
                // Runs after the tracks are in, so the waiting sound finds its neighbours.
                if (then != null)
                    then.run();
            }

            @Override
            public void onError(int code, String message) {
                // A waiting play goes on only for the list it asked for; the error is reported
                // either way.
                if (then != null && mParams == requestOf)
                    then.run();
                if (mPlayListChangeListener == null)
                    return;
                try {
                    mPlayListChangeListener.onError(code, message, isNextPage);
                } catch (RemoteException e) {
                    // same process: not thrown
                }
            }
        });
        return true;
    }

    private void notifyPage(List<Track> tracks, boolean hasMore, boolean isNextPage) {
        if (mPlayListChangeListener == null)
            return;
        try {
            mPlayListChangeListener.onDataReady(tracks, hasMore, isNextPage);
        } catch (RemoteException e) {
            // same process: not thrown
        }
    }

    // ---- playback ----

    /** Plays the track at index of the list; false when index is out of range. */
    public boolean play(int index) {
        return play(index, getCurrSound());
    }

    private boolean play(int index, final PlayableModel last) {
        // An index out of range changes nothing, not even the player.
        if (!mListControl.setCurrentIndex(index))
            return false;
        // Kept before the reset, while the player still holds last's position.
        keepPosition(last);
        resetPlayer();
        // A sound at an end of the held list waits for the page beyond that end, so that next
        // (or previous) and completion find the sound after (or before) it.
        final Track track = mListControl.getCurrentTrack();
        // A one-track list counts as at its end, so it fetches the next page.
        boolean atEnd = index == mListControl.getPlayListSize() - 1;
        // When the list is reversed, its end holds the lowest page, so forward is flipped. While
        // the page loads, play returns true without preparing.
        if ((atEnd || index == 0) && loadPage(atEnd != mReversed, atEnd, new Runnable() {
            @Override
            public void run() {
                // Skipped if another sound was picked or started meanwhile.
                if (mState == STATE_IDLE && getCurrSound() == track)
                    prepare(track, last);
            }
        }))
            return true;
        return prepare(track, last);
    }

    /** Reports the switch to track, the current sound, and prepares it to play. */
    private boolean prepare(Track track, PlayableModel last) {
        mCurPlayUrl = getPlayPath(track);
        // Reported before any failure, so listeners show the new sound even when it cannot play.
        if (mStatusListener != null)
            mStatusListener.onSoundSwitch(last, track);
        // A track with no path becomes an unsupported-source error. From STATE_ERROR, startPlay
        // tries the current track again.
        if (TextUtils.isEmpty(mCurPlayUrl)) {
            onPlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_UNSUPPORTED);
            return false;
        }
        try {
            mPlayer.setDataSource(mCurPlayUrl);
        } catch (IOException | RuntimeException e) {
            onPlayError(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            return false;
        }
        // A prepared sound always starts, unless pausePlay clears this while preparing.
        mPlayWhenPrepared = true;
        mState = STATE_PREPARING;
        mPlayer.prepareAsync();
        if (mStatusListener != null)
            mStatusListener.onBufferingStart();
        return true;
    }

    /** Resumes, or starts the current track when nothing is prepared. */
    public void startPlay() {
        switch (mState) {
            case STATE_PREPARED:
            // Resumes where it paused, and the progress task starts at once.
            case STATE_PAUSED:
                mPlayer.start();
                mState = STATE_PLAYING;
                mHandler.post(mProgressTask);
                if (mStatusListener != null)
                    mStatusListener.onPlayStart();
                break;
            // The sound starts once onPrepared arrives.
            case STATE_PREPARING:
                mPlayWhenPrepared = true;
                break;
            case STATE_PLAYING:
                break;
            default:
                // Idle, stopped, completed or error: the current track is prepared anew and starts
                // from the position kept on its model.
                play(mListControl.getCurrentIndex());
                break;
        }
    }

    public void pausePlay() {
        // Kept in every state; keepPosition ignores states that have no position for the sound.
        keepPosition(getCurrSound());
        if (mState == STATE_PLAYING) {
            mPlayer.pause();
            mState = STATE_PAUSED;
            mHandler.removeCallbacks(mProgressTask);
            if (mStatusListener != null)
                mStatusListener.onPlayPause();
        } else if (mState == STATE_PREPARING && mPlayWhenPrepared) {
            mPlayWhenPrepared = false;
            if (mStatusListener != null)
                mStatusListener.onPlayPause();
        }
    }

    public void stopPlay() {
        // In idle, stopped, completed or error there is nothing to stop, and nothing is reported.
        if (mState == STATE_PREPARING || mState == STATE_PREPARED || mState == STATE_PLAYING
                || mState == STATE_PAUSED) {
            keepPosition(getCurrSound());
            mPlayer.stop();
            mState = STATE_STOPPED;
            mHandler.removeCallbacks(mProgressTask);
            if (mStatusListener != null)
                mStatusListener.onPlayStop();
        }
    }

    public void playNext() {
        int index = mListControl.getNextIndex(false);
        if (index >= 0)
            play(index);
    }

    public void playPre() {
        int index = mListControl.getPreIndex();
        if (index >= 0)
            play(index);
    }

    /** Seeks within a prepared sound, ms from its start, and reports the new position. */
    public void seekTo(int ms) {
        if (mState == STATE_PREPARED || mState == STATE_PLAYING || mState == STATE_PAUSED
                || mState == STATE_COMPLETED) {
            // The reported position is the one requested, not read back from the player.
            mPlayer.seekTo(ms);
            if (mStatusListener != null)
                mStatusListener.onPlayProgress(ms, mPlayer.getDuration());
        }
    }

    /** True while playing, and while preparing a sound that will play. */
    public boolean isPlaying() {
        return mState == STATE_PLAYING || (mState == STATE_PREPARING && mPlayWhenPrepared);
    }

    /** What plays or played last: a local file path or a URL; null before anything played. */
    public String getCurPlayUrl() {
        return mCurPlayUrl;
    }

    /** Whether the current sound comes from the network rather than a downloaded file. */
    public boolean isOnlineSource() {
        String path = mCurPlayUrl;
        // Before anything is prepared, the path the current track would play from is used.
        if (path == null) {
            Track track = mListControl.getCurrentTrack();
            if (track == null)
                return false;
            path = getPlayPath(track);
        }
        // Anything other than an http or https URL, such as a file path, counts as local.
        return path != null && (path.startsWith("http://") || path.startsWith("https://"));
    }

    /**
     * The downloaded file when the callback gives one, else the first play URL the track has,
     * best quality first; null when it has none.
     */
    private String getPlayPath(Track track) {
        if (track == null)
            return null;
        if (mDownloadPathCallback != null) {
            try {
                String path = mDownloadPathCallback.getDownloadPlayPath(track);
                if (!TextUtils.isEmpty(path))
                    return path;
            } catch (RemoteException e) {
                // same process: not thrown
            }
        }
        // Null and empty URLs are skipped in this order; the first one left is played.
        String[] urls = {track.getPlayUrl64(), track.getPlayUrl32(), track.getPlayUrl64M4a(),
                track.getPlayUrl24M4a(), track.getRadioRate64AacUrl(), track.getRadioRate24AacUrl()};
        for (String url : urls) {
            if (!TextUtils.isEmpty(url))
                return url;
        }
        return null;
    }

    private void resetPlayer() {
        mHandler.removeCallbacks(mProgressTask);
        mPlayer.reset();
        mState = STATE_IDLE;
        // Cleared so isOnlineSource falls back to the current track.
        mCurPlayUrl = null;
    }

    /** Keeps where the player is in sound on its model, so that it starts there when played again. */
    private void keepPosition(PlayableModel sound) {
        // Only Track models carry the position, and only these states have one; a reset or
        // preparing player has none for the sound.
        if (sound instanceof Track && (mState == STATE_PREPARED || mState == STATE_PLAYING
                || mState == STATE_PAUSED))
            ((Track) sound).setLastPlayedMills(mPlayer.getCurrentPosition());
    }

    private void onPlayError(int what, int extra) {
        // From this state, startPlay prepares the current track again.
        mState = STATE_ERROR;
        mHandler.removeCallbacks(mProgressTask);
        if (mStatusListener != null)
            mStatusListener.onError(new XmPlayerException(what, extra));
    }

    private static int parseInt(String value, int def) {
        try {
            // A null or non-numeric value gives def.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /** Reports the position every second while playing. */
    private final Runnable mProgressTask = new Runnable() {
        @Override
        public void run() {
            // Removing first leaves only one tick pending, even when startPlay posts while a tick
            // is already scheduled.
            mHandler.removeCallbacks(this);
            if (mState != STATE_PLAYING)
                return;
            // Kept on every tick, so while playing the model is at most one interval behind.
            keepPosition(getCurrSound());
            if (mStatusListener != null)
                mStatusListener.onPlayProgress(mPlayer.getCurrentPosition(), mPlayer.getDuration());
            mHandler.postDelayed(this, PROGRESS_INTERVAL);
        }
    };

    private final XMediaplayerImpl.OnPlayerStatusListener mPlayerListener =
            new XMediaplayerImpl.OnPlayerStatusListener() {
        @Override
        public void onPrepared(XMediaplayerImpl player) {
            // A late callback after a reset or stop is ignored.
            if (mState != STATE_PREPARING)
                return;
            mState = STATE_PREPARED;
            // the sound starts where it was left; one played to its end starts again
            Track track = mListControl.getCurrentTrack();
            int from = track == null ? 0 : track.getLastPlayedMills();
            // e.g. 30000 in a 60000 ms sound seeks to 30 s. A value of 60000 or more (played to
            // the end) starts from 0.
            if (from > 0 && from < mPlayer.getDuration())
                mPlayer.seekTo(from);
            if (mStatusListener != null) {
                mStatusListener.onBufferingStop();
                mStatusListener.onSoundPrepared();
            }
            // startPlay sees STATE_PREPARED and starts the player.
            if (mPlayWhenPrepared)
                startPlay();
        }

        @Override
        public void onCompletion(XMediaplayerImpl player) {
            // A completion after a stop, reset or error is ignored.
            if (mState != STATE_PLAYING)
                return;
            mState = STATE_COMPLETED;
            mHandler.removeCallbacks(mProgressTask);
            int duration = mPlayer.getDuration();
            Track track = mListControl.getCurrentTrack();
            if (track != null)
                track.setLastPlayedMills(duration);
            // where it goes on is decided by the mode the sound was played in
            int next = mListControl.getNextIndex(true);
            // Reported before the switch to the next sound.
            if (mStatusListener != null) {
                mStatusListener.onPlayProgress(duration, duration);
                mStatusListener.onSoundPlayComplete();
            }
            if (next >= 0)
                play(next);
        }

        @Override
        public void onError(XMediaplayerImpl player, int what, int extra) {
            onPlayError(what, extra);
        }

        @Override
        public void onBufferingStart(XMediaplayerImpl player) {
            if (mStatusListener != null)
                mStatusListener.onBufferingStart();
        }

        @Override
        public void onBufferingStop(XMediaplayerImpl player) {
            if (mStatusListener != null)
                mStatusListener.onBufferingStop();
        }

        @Override
        public void onBufferingUpdate(XMediaplayerImpl player, int percent) {
            if (mStatusListener != null)
                mStatusListener.onBufferProgress(percent);
        }
    };
}
