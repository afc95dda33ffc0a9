package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;
import java.util.Map;

/**
 * One page of an album's tracks. params is not part of the JSON: the request
 * sets it so a play list built from this page can fetch the next ones.
 */
public class TrackList {
    private List<Track> tracks;
    private int totalPage;
    private int totalCount;
    /**
     * Stays null until setParams is called; nothing else in this class assigns it.
     */
    private Map<String, String> params;

    public List<Track> getTracks() {
        return tracks;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public int getTotalCount() {
        return totalCount;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Stores the caller's map itself, so later changes to that map show through getParams.
     */
    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
