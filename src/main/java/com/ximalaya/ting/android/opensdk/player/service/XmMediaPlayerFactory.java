package com.ximalaya.ting.android.opensdk.player.service;

import android.content.Context;

import com.ximalaya.ting.android.player.XMediaPlayerWrapper;
import com.ximalaya.ting.android.player.XMediaplayerImpl;

public class XmMediaPlayerFactory {

    /**
     * Read on each getMediaPlayer call, so setPlayerMode affects only players created afterwards.
     */
    private static boolean isUseSystemPlayer = false;
    public static void setPlayerMode(boolean useSystemPlayer){
        isUseSystemPlayer = useSystemPlayer;
    }

    public static XMediaplayerImpl getMediaPlayer(Context ctx) {
        XMediaplayerImpl iplayer = null;
        // A new wrapper every call; nothing is cached.
        iplayer = new XMediaPlayerWrapper(ctx, false, isUseSystemPlayer);
        return iplayer;
    }
}
