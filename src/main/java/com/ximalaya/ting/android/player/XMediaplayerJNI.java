package com.ximalaya.ting.android.player;

/**
 * Home of the native decoder's log tag. The native decoder itself is a device-level part that is
 * not built here (XMediaPlayerWrapper plays through the system player instead); the HLS segment
 * download still logs under this tag.
 */
public class XMediaplayerJNI {
    /**
     * Public and not final: reassigning it changes the tag of every later log line under it.
     */
    public static String Tag = "XMediaplayerJNI";
}
