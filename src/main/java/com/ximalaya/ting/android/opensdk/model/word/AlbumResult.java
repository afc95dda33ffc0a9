/*
 * Holds one album suggested for a search prefix: its plain and highlighted titles, small cover URL
 * and category name, all read-only through getters.
 */
package com.ximalaya.ting.android.opensdk.model.word;

/**
 * An album suggested for a search prefix; highlightAlbumTitle marks the match.
 */
public class AlbumResult {
    private String albumTitle;
    private String highlightAlbumTitle;
    private String coverUrlSmall;
    private String categoryName;

    public String getAlbumTitle() {
        return albumTitle;
    }

    /**
     * The getter's name is spelled Hightlight, but it returns highlightAlbumTitle.
     */
    public String getHightlightAlbumTitle() {
        return highlightAlbumTitle;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
