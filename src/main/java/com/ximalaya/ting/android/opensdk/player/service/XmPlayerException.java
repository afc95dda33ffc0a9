package com.ximalaya.ting.android.opensdk.player.service;

/**
 * A playback error of the media player; the message carries what and extra as given by
 * MediaPlayer.OnErrorListener.
 */
public class XmPlayerException extends Exception {

    /**
     * The what and extra codes are kept only in the message text; no field holds them.
     */
    public XmPlayerException(int what, int extra) {
        super("player error what=" + what + " extra=" + extra);
    }
}
