/*
 * Getters only; totalPage stays 0 and the list null when not filled.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import com.ximalaya.ting.android.opensdk.model.album.Album;
import java.util.List;

/**
 * One page of a rank of albums.
 */
public class RankAlbumList {
    private List<Album> rankAlbumList;
    private int totalPage;

    public List<Album> getRankAlbumList() {
        return rankAlbumList;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
