/*
 * Getters only: nothing in this class sets its fields, and the album list stays null until filled.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * One hot tag of a category with its albums.
 */
public class HotAggregation {
    /**
     * An int here, while Category.getId returns a long.
     */
    private int categoryId;
    private String tagName;
    private String displayTagName;
    private List<Album> albums;

    public int getCategoryId() {
        return categoryId;
    }

    public String getTagName() {
        return tagName;
    }

    public String getDisplayTagName() {
        return displayTagName;
    }

    public List<Album> getAlbums() {
        return albums;
    }
}
