/*
 * Adds a track list to ColumnDetail's fields; the list stays null until filled.
 */
package com.ximalaya.ting.android.opensdk.model.column;

import com.ximalaya.ting.android.opensdk.model.track.Track;
import java.util.List;

/**
 * A listen list of tracks.
 */
public class ColumnDetailTrack extends ColumnDetail {
    private List<Track> trackList;

    public List<Track> getTrackList() {
        return trackList;
    }
}
