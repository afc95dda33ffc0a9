/*
 * Mutable holder of an album id, title and three cover sizes. Its fields are LitePal columns named
 * after the fields, so renaming one changes the column it is stored in.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import org.litepal.crud.DataSupport;

/**
 * The album a track belongs to. Gson bean and database model (table "subordinatedalbum", with the
 * id of its track in track_id).
 */
public class SubordinatedAlbum extends DataSupport {
    /**
     * The album's id from the response, not the row id LitePal keeps.
     */
    private long albumId;
    private String albumTitle;
    /**
     * Same three cover sizes as Album, so values can be copied across field by field.
     */
    private String coverUrlSmall;
    private String coverUrlMiddle;
    private String coverUrlLarge;
    /**
     * Set-only: no getter reads it back here, yet it is still saved as a column.
     */
    private long uptoDateTime;

    public long getAlbumId() {
        return albumId;
    }

    public void setAlbumId(long albumId) {
        this.albumId = albumId;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public void setCoverUrlSmall(String coverUrlSmall) {
        this.coverUrlSmall = coverUrlSmall;
    }

    public String getCoverUrlMiddle() {
        return coverUrlMiddle;
    }

    public void setCoverUrlMiddle(String coverUrlMiddle) {
        this.coverUrlMiddle = coverUrlMiddle;
    }

    public String getCoverUrlLarge() {
        return coverUrlLarge;
    }

    public void setCoverUrlLarge(String coverUrlLarge) {
        this.coverUrlLarge = coverUrlLarge;
    }

    public void setUptoDateTime(long uptoDateTime) {
        this.uptoDateTime = uptoDateTime;
    }
}
