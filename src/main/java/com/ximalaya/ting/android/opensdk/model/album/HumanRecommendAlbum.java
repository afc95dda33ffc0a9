/*
 * Getters only; nothing in this class sets its fields.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * One category's section of recommended albums.
 */
public class HumanRecommendAlbum {
    private long categoryId;
    private String categoryName;
    /**
     * Stays null until filled, so check it before iterating.
     */
    private List<Album> albumList;

    public long getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public List<Album> getAlbumList() {
        return albumList;
    }
}
