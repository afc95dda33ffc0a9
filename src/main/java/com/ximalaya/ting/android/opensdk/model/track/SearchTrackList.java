/*
 * Getters only; unlike CommonTrackList, it keeps no request params for fetching the next page.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

/**
 * One page of track search results.
 */
public class SearchTrackList {
    private List<Track> tracks;
    private int totalPage;

    public List<Track> getTracks() {
        return tracks;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
