package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * One page of albums: those of a category and tag, or search results.
 */
public class AlbumList {
    private List<Album> albums;
    /**
     * totalPage counts pages, not albums. It is 0 when the response omits it.
     */
    private int totalPage;

    public List<Album> getAlbums() {
        return albums;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
