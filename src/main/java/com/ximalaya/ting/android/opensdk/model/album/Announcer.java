/*
 * Stores one announcer's profile, and as a LitePal DataSupport it can be saved to and loaded from
 * the database. Its getters expose only the id, nickname and verified flag, while the other fields
 * are set but never read back in this class.
 */
package com.ximalaya.ting.android.opensdk.model.album;

import org.litepal.crud.DataSupport;

/**
 * The announcer of a track. Gson bean and database model (table "announcer", with the id of its
 * track in track_id).
 */
public class Announcer extends DataSupport {
    /**
     * The announcer's own id from the response, distinct from the row id LitePal keeps for the
     * table.
     */
    private long announcerId;
    private String nickname;
    private String avatarUrl;
    private String vsignature;
    private String vdesc;
    /**
     * The setter is setvCategoryId with a lowercase v, matching this field's spelling.
     */
    private long vCategoryId;
    private String announcerPosition;
    private boolean verified;
    /**
     * followingCount and releasedTrackCount are ints while followerCount and releasedAlbumCount
     * are longs; a long above 2,147,483,647 will not fit if copied into an int field.
     */
    private int followingCount;
    private long followerCount;
    private int releasedTrackCount;
    private long releasedAlbumCount;
    private String kind;

    public long getAnnouncerId() {
        return announcerId;
    }

    public void setAnnouncerId(long announcerId) {
        this.announcerId = announcerId;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public void setVsignature(String vsignature) {
        this.vsignature = vsignature;
    }

    public void setVdesc(String vdesc) {
        this.vdesc = vdesc;
    }

    public void setvCategoryId(long vCategoryId) {
        this.vCategoryId = vCategoryId;
    }

    public void setAnnouncerPosition(String announcerPosition) {
        this.announcerPosition = announcerPosition;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public void setFollowingCount(int followingCount) {
        this.followingCount = followingCount;
    }

    public void setFollowerCount(long followerCount) {
        this.followerCount = followerCount;
    }

    public void setReleasedTrackCount(int releasedTrackCount) {
        this.releasedTrackCount = releasedTrackCount;
    }

    public void setReleasedAlbumCount(long releasedAlbumCount) {
        this.releasedAlbumCount = releasedAlbumCount;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }
}
