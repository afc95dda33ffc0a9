package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * Hot tags of a category, each with its albums.
 */
public class HotAggregationList {
    /**
     * This is null if the response has no list; there is no default.
     */
    private List<HotAggregation> list;

    public List<HotAggregation> getList() {
        return list;
    }
}
