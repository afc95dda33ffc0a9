package com.ximalaya.ting.android.opensdk.model.track;

import java.util.List;

/**
 * Tracks fetched by a list of ids.
 */
public class BatchTrackList {
    /**
     * This is null when absent. The tracks come in the order the response lists them.
     */
    private List<Track> tracks;

    public List<Track> getTracks() {
        return tracks;
    }
}
