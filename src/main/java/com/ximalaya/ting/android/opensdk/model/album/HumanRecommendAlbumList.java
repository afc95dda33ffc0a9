/*
 * Wraps the sections in one list that the setter replaces by reference, without copying or a null
 * check.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * Recommended album sections, one per category.
 */
public class HumanRecommendAlbumList {
    private List<HumanRecommendAlbum> albumList;

    public List<HumanRecommendAlbum> getAlbumList() {
        return albumList;
    }

    public void setAlbumList(List<HumanRecommendAlbum> albumList) {
        this.albumList = albumList;
    }
}
