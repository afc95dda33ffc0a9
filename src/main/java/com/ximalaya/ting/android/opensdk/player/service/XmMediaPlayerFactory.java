/*
 * Builds media players through XMediaPlayerWrapper. The static mode flag is read on each
 * getMediaPlayer call, so setPlayerMode affects only players created after it.
 */
package com.ximalaya.ting.android.opensdk.player.service;

import android.content.Context;

import com.ximalaya.ting.android.player.XMediaPlayerWrapper;
import com.ximalaya.ting.android.player.XMediaplayerImpl;

public class XmMediaPlayerFactory {

    /**
     * Defaults to false and is shared process-wide.
     */
    private static boolean isUseSystemPlayer = false;
    public static void setPlayerMode(boolean useSystemPlayer){
        isUseSystemPlayer = useSystemPlayer;
    }

    public static XMediaplayerImpl getMediaPlayer(Context ctx) {
        return new XMediaPlayerWrapper(ctx, false, isUseSystemPlayer);
    }
}
