/*
 * Holds the banners in a list that the setter replaces by reference, without copying.
 */
package com.ximalaya.ting.android.opensdk.model.banner;

import java.util.List;

/**
 * Focus images of the discovery page.
 */
public class DiscoveryBannerList {
    private List<Banner> bannerList;

    public List<Banner> getBannerList() {
        return bannerList;
    }

    public void setBannerList(List<Banner> bannerList) {
        this.bannerList = bannerList;
    }
}
