package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * One page of the albums of a category and tag.
 */
public class AlbumList {
    private List<Album> albums;
    private int totalPage;

    public List<Album> getAlbums() {
        return albums;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
