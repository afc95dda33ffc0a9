package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * Albums fetched by a list of ids.
 */
public class BatchAlbumList {
    /**
     * This is null when the response has no albums; check before iterating.
     */
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
