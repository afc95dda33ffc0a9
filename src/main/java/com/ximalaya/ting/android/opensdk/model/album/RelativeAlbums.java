/*
 * Getters only; relativeAlbumList stays null until filled, so check before use.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * Albums related to a track.
 */
public class RelativeAlbums {
    private List<Album> relativeAlbumList;

    public List<Album> getRelativeAlbumList() {
        return relativeAlbumList;
    }
}
