/*
 * Small mutable holder of a track id, title and update time, used as the type of both
 * Album.lastUptrack and Album.recommendTrack.
 */
package com.ximalaya.ting.android.opensdk.model.album;

/**
 * The latest track of an album.
 */
public class LastUpTrack {
    private long trackId;
    private String trackTitle;
    /**
     * Stored as the raw long; no unit conversion happens here.
     */
    private long updatedAt;

    public long getTrackId() {
        return trackId;
    }

    public void setTrackId(long trackId) {
        this.trackId = trackId;
    }

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }
}
