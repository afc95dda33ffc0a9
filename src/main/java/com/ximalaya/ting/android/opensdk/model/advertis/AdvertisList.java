package com.ximalaya.ting.android.opensdk.model.advertis;

/**
 * Ads for a sound; no ads are served.
 */
public class AdvertisList {
}
