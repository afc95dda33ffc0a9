/*
 * Holds one album in plain fields behind getters and a few setters; nothing is derived, so each
 * value is just what deserialization or a caller stored.
 */
package com.ximalaya.ting.android.opensdk.model.album;

/**
 * An album as the API lists it (Gson bean). isFinished 2 means the album is complete; for a
 * recommended ("guess you like") album, recommentSrc and recommendTrack say why it was chosen.
 */
public class Album {
    private long id;
    private String albumTitle;
    private String albumIntro;
    private String albumTags;
    private String coverUrlSmall;
    private String coverUrlMiddle;
    private String coverUrlLarge;
    private long playCount;
    private long includeTrackCount;
    /**
     * Kept as the raw int; no code here turns it into a flag, so readers compare it to the value
     * themselves.
     */
    private int isFinished;
    /**
     * Null when the response has no such object, since Gson leaves absent object fields null;
     * check before reading its track id or title.
     */
    private LastUpTrack lastUptrack;
    /**
     * Spelled as it stands; under Gson's default naming, a rename would stop it matching its JSON
     * key.
     */
    private String recommentSrc;
    private LastUpTrack recommendTrack;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAlbumTitle() {
        return albumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        this.albumTitle = albumTitle;
    }

    public String getAlbumIntro() {
        return albumIntro;
    }

    public String getAlbumTags() {
        return albumTags;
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

    public long getPlayCount() {
        return playCount;
    }

    public long getIncludeTrackCount() {
        return includeTrackCount;
    }

    public int getIsFinished() {
        return isFinished;
    }

    public LastUpTrack getLastUptrack() {
        return lastUptrack;
    }

    public void setLastUptrack(LastUpTrack lastUptrack) {
        this.lastUptrack = lastUptrack;
    }

    public String getRecommentSrc() {
        return recommentSrc;
    }

    public LastUpTrack getRecommendTrack() {
        return recommendTrack;
    }
}
