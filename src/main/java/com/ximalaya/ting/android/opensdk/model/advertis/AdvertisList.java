package com.ximalaya.ting.android.opensdk.model.advertis;

import java.util.List;

/**
 * Ads for a sound; no ads are served.
 */
public class AdvertisList {
    private List<Advertis> advertisList;

    public List<Advertis> getAdvertisList() {
        return advertisList;
    }
}
