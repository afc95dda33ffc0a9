/*
 * Getters only; albumList stays null until filled, so check before iterating.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * Albums recommended for subscribing.
 */
public class RecommendCollectAlbumList {
    private List<Album> albumList;

    public List<Album> getAlbumList() {
        return albumList;
    }
}
