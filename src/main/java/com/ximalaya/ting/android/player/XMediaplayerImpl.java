package com.ximalaya.ting.android.player;

import java.io.IOException;

/**
 * The media player the player service drives: one sound at a time, prepared asynchronously.
 */
public interface XMediaplayerImpl {

    /**
     * Call only when idle: after construction or after reset.
     */
    void setDataSource(String path) throws IOException;

    void prepareAsync();

    void start();

    void pause();

    void stop();

    /** Back to the idle state, ready for a new data source. */
    void reset();

    void release();

    /**
     * Milliseconds; XMediaPlayerWrapper ignores it until prepared.
     */
    void seekTo(int msec);

    /** Position in ms, 0 when nothing is prepared. */
    int getCurrentPosition();

    /** Duration in ms, 0 when nothing is prepared. */
    int getDuration();

    boolean isPlaying();

    /**
     * Passing null stops the events.
     */
    void setOnPlayerStatusListener(OnPlayerStatusListener listener);

    /**
     * Player events; they arrive on the looper of the thread that created the player.
     */
    interface OnPlayerStatusListener {
        void onPrepared(XMediaplayerImpl player);

        void onCompletion(XMediaplayerImpl player);

        /** what and extra as in android.media.MediaPlayer.OnErrorListener. */
        void onError(XMediaplayerImpl player, int what, int extra);

        void onBufferingStart(XMediaplayerImpl player);

        void onBufferingStop(XMediaplayerImpl player);

        /**
         * percent as in MediaPlayer.OnBufferingUpdateListener, 0 to 100 of the stream buffered.
         */
        void onBufferingUpdate(XMediaplayerImpl player, int percent);
    }
}
