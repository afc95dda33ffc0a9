/*
 * Getters only; totalPage stays 0 and trackList null when not filled.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import com.ximalaya.ting.android.opensdk.model.track.Track;
import java.util.List;

/**
 * One page of a rank of tracks.
 */
public class RankTrackList {
    private List<Track> trackList;
    private int totalPage;

    public List<Track> getTrackList() {
        return trackList;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
