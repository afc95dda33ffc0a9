package com.ximalaya.ting.android.opensdk.model.banner;

import java.util.List;

/**
 * Focus images of a category.
 */
public class CategoryBannerList {
    /**
     * This is null when the response has no bannerList.
     */
    private List<Banner> bannerList;

    public List<Banner> getBannerList() {
        return bannerList;
    }
}
