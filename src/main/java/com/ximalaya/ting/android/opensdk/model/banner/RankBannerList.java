package com.ximalaya.ting.android.opensdk.model.banner;

import java.util.List;

/**
 * Focus images of the rank page.
 */
public class RankBannerList {
    /**
     * This uses the same Banner type as the category and discovery lists.
     */
    private List<Banner> bannerList;

    public List<Banner> getBannerList() {
        return bannerList;
    }
}
