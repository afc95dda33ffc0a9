package com.ximalaya.ting.android.opensdk.player.advertis;

import com.ximalaya.ting.android.opensdk.model.advertis.Advertis;
import com.ximalaya.ting.android.opensdk.model.advertis.AdvertisList;

/**
 * Callbacks about audio ads played before a sound. No ads are served, so the player keeps these
 * listeners but never calls them.
 */
public interface IXmAdsStatusListener {

    /**
     * None of these is ever called, so implementations can leave every method empty.
     */
    void onStartGetAdsInfo();

    void onGetAdsInfo(AdvertisList ads);

    void onAdsStartBuffering();

    void onAdsStopBuffering();

    void onStartPlayAds(Advertis ad, int position);

    void onCompletePlayAds();

    void onError(int what, int extra);
}
