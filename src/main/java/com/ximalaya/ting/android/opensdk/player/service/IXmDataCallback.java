package com.ximalaya.ting.android.opensdk.player.service;

import android.os.IInterface;
import android.os.RemoteException;

import com.ximalaya.ting.android.opensdk.model.track.Track;

import java.util.List;

/**
 * Receives a neighbouring page of the play list (AIDL-style; the player runs in the app's process,
 * so asBinder may return null).
 */
public interface IXmDataCallback extends IInterface {

    /**
     * @param list       the page's tracks, already added to the play list
     * @param hasMore    whether a further page exists in the same direction
     * @param isNextPage true for the following page, false for the preceding one
     */
    void onDataReady(List<Track> list, boolean hasMore, boolean isNextPage) throws RemoteException;

    /**
     * isNextPage names the failed direction, as in onDataReady, so a caller can retry just that
     * side.
     */
    void onError(int code, String message, boolean isNextPage) throws RemoteException;
}
