/*
 * Adapts android.media.MediaPlayer to XMediaplayerImpl. The constructor routes each MediaPlayer
 * callback to the one OnPlayerStatusListener set later, and null-checks it, so events before
 * setOnPlayerStatusListener are dropped. The mPrepared flag is set in onPrepared and cleared by an
 * error, stop, reset or release. It gates start, pause, seekTo and the getters, so MediaPlayer is
 * only asked for them once prepared. The expected order is setDataSource, prepareAsync, then start
 * or seekTo from onPrepared or later; before that, position and duration read 0.
 */
package com.ximalaya.ting.android.player;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import java.io.IOException;

/**
 * Stand-in for the native decoder player: this wrapper plays through the host's
 * android.media.MediaPlayer whatever the player mode asks for. It keeps its own state so that
 * position and duration are only read from a prepared player.
 */
public class XMediaPlayerWrapper implements XMediaplayerImpl {
    private final MediaPlayer mPlayer;
    private OnPlayerStatusListener mListener;
    /**
     * Only written from MediaPlayer callbacks and the methods below; nothing else re-enters the
     * prepared state, so after reset a new setDataSource and prepareAsync are needed.
     */
    private boolean mPrepared;

    /**
     * The two flags would select the native decoder; the system player is the only one in this
     * build, so both are ignored.
     */
    public XMediaPlayerWrapper(Context context, boolean isLive, boolean useSystemPlayer) {
        mPlayer = new MediaPlayer();
        // Set in the constructor, before any data source, because MediaPlayer takes the stream
        // type only before preparing.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // keeps the CPU awake while playing
        mPlayer.setWakeMode(context.getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before notifying, so that a listener calling start or seekTo inside
                // onPrepared is not ignored.
                mPrepared = true;
                if (mListener != null)
                    mListener.onPrepared(XMediaPlayerWrapper.this);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null)
                    mListener.onCompletion(XMediaPlayerWrapper.this);
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Cleared before the listener runs, so a listener reacting to the error sees
                // position and duration as 0 and its start calls are dropped.
                mPrepared = false;
                if (mListener != null)
                    mListener.onError(XMediaPlayerWrapper.this, what, extra);
                // handled: MediaPlayer then does not call onCompletion
                return true;
            }
        });
        mPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Unhandled when nobody listens, so MediaPlayer treats the info as not consumed.
                if (mListener == null)
                    return false;
                // Only buffering start and end are forwarded; every other info code returns false.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    mListener.onBufferingStart(XMediaPlayerWrapper.this);
                    return true;
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    mListener.onBufferingStop(XMediaPlayerWrapper.this);
                    return true;
                }
                return false;
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mListener != null)
                    mListener.onBufferingUpdate(XMediaPlayerWrapper.this, percent);
            }
        });
    }

    @Override
    public void setDataSource(String path) throws IOException {
        mPlayer.setDataSource(path);
    }

    @Override
    public void prepareAsync() {
        mPlayer.prepareAsync();
    }

    @Override
    public void start() {
        // A start before onPrepared is dropped, not queued; the caller must call start again once
        // onPrepared arrives.
        if (mPrepared)
            mPlayer.start();
    }

    @Override
    public void pause() {
        // The isPlaying check skips pausing a prepared player that was never started.
        if (mPrepared && mPlayer.isPlaying())
            mPlayer.pause();
    }

    @Override
    public void stop() {
        // a player still preparing is reset, which also drops the pending preparation
        if (mPrepared)
            mPlayer.stop();
        else
            mPlayer.reset();
        // Cleared in both branches: a stopped MediaPlayer must be prepared again before start or
        // seekTo.
        mPrepared = false;
    }

    @Override
    public void reset() {
        mPrepared = false;
        mPlayer.reset();
    }

    @Override
    public void release() {
        mPrepared = false;
        // mPlayer is final, so after release this wrapper cannot play again; a new wrapper is
        // needed.
        mPlayer.release();
    }

    @Override
    public void seekTo(int msec) {
        // A seek before preparation is dropped, not remembered for later.
        if (mPrepared)
            mPlayer.seekTo(msec);
    }

    @Override
    public int getCurrentPosition() {
        return mPrepared ? mPlayer.getCurrentPosition() : 0;
    }

    @Override
    public int getDuration() {
        return mPrepared ? mPlayer.getDuration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return mPrepared && mPlayer.isPlaying();
    }

    @Override
    public void setOnPlayerStatusListener(OnPlayerStatusListener listener) {
        mListener = listener;
    }
}
