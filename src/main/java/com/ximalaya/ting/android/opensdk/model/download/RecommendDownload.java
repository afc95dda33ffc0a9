/*
 * Getters only; albums stays null until filled, so check before iterating.
 */
package com.ximalaya.ting.android.opensdk.model.download;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import java.util.List;

/**
 * Albums recommended for download.
 */
public class RecommendDownload {
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
