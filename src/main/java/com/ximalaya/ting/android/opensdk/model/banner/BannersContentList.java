/*
 * Holds a track list and an album list side by side; either may be null when not filled, so check
 * both before use.
 */
package com.ximalaya.ting.android.opensdk.model.banner;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import com.ximalaya.ting.android.opensdk.model.track.Track;
import java.util.List;

/**
 * The content of a track-list or album-list banner.
 */
public class BannersContentList {
    private List<Track> trackList;
    private List<Album> albumList;

    public List<Track> getTrackList() {
        return trackList;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }
}
