/*
 * Getters only, linking an album id to one track's id, title and time; nothing here sets them.
 */
package com.ximalaya.ting.android.opensdk.model.album;

/**
 * The latest update of one subscribed album.
 */
public class UpdateBatch {
    private long albumId;
    private long trackId;
    private String trackTitle;
    /**
     * Raw long as stored; no unit is applied.
     */
    private long updateAt;

    public long getAlbumId() {
        return albumId;
    }

    public long getTrackId() {
        return trackId;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public long getUpdateAt() {
        return updateAt;
    }
}
