package com.ximalaya.ting.android.opensdk.player.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.ximalaya.ting.android.opensdk.model.track.Track;

/**
 * Tells the player where a track's downloaded file is (AIDL-style; same process, so asBinder may
 * return null).
 */
public interface IXmGetDownloadPlayPathCallback extends IInterface {

    /** The local file to play for track, or null/"" when it is not downloaded. */
    String getDownloadPlayPath(Track track) throws RemoteException;
}
