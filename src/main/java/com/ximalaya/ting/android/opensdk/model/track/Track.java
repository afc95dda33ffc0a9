/*
 * Carries one sound's metadata, play URLs at several rates, download state and, for a schedule
 * played as a sound, its radio and schedule fields. Every member is a plain getter or setter, so
 * nothing is derived and values are exactly what deserialization, the database or a caller stored.
 * Identity comes from the inherited data id and kind, with no separate track id field here.
 * Because equality also compares classes, a Track never equals a Schedule or Radio with the same
 * data id.
 */
package com.ximalaya.ting.android.opensdk.model.track;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.album.Announcer;
import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;

/**
 * A sound (or a radio schedule played as one, kind "schedule"). Gson bean and database model:
 * each primitive or String field is a column of table "track"; the announcer and the album are
 * rows of their own tables, linked by track_id. Equal by data id (PlayableModel).
 */
public class Track extends PlayableModel {
    /**
     * trackTitle, trackTags and trackIntro are Strings; tags and intro are set-only.
     */
    private String trackTitle;
    private String trackTags;
    private String trackIntro;
    /**
     * Same three cover sizes as Album and SubordinatedAlbum; each may be null.
     */
    private String coverUrlSmall;
    private String coverUrlMiddle;
    private String coverUrlLarge;
    /**
     * Returned unchanged; no unit conversion happens in this class.
     */
    private int duration;
    /**
     * An int, while Album.playCount is a long; a count above 2,147,483,647 from an album does not
     * fit here.
     */
    private int playCount;
    private int favoriteCount;
    private int commentCount;
    private int downloadCount;
    /**
     * Set through setLike; LitePal names columns after fields, so renaming this field changes the
     * column its value is stored in.
     */
    private boolean isLike;
    /**
     * source and playSource are plain ints with no values defined in this class.
     */
    private int source;
    private int playSource;
    private int trackStatus;
    private int orderNum;
    /**
     * Spelled as it stands in the getter, setter and column name; keep them matched.
     */
    private int orderPositon;
    private long createdAt;
    /**
     * createdAt and updatedAt are raw longs; nothing converts or compares them here.
     */
    private long updatedAt;
    /**
     * An int, unlike the long createdAt and updatedAt; values above 2,147,483,647 do not fit.
     */
    private int lastPlayedMills;
    private String playUrl32;
    /**
     * The sizes for playUrl32 and playUrl64 are ints, while the two M4A sizes are Strings, so
     * comparing sizes across formats needs a parse first.
     */
    private int playSize32;
    private String playUrl64;
    private int playSize64;
    private String playUrl64M4a;
    /**
     * A String; parsing it can fail on empty or non-numeric text, so a parse needs a catch.
     */
    private String playSize64m4a;
    private String playUrl24M4a;
    private String playSize24M4a;
    /**
     * Set-only here; no getter returns it.
     */
    private String playPathHq;
    /**
     * The download fields are plain stored values; this class neither computes progress nor checks
     * that downloadedSize stays within downloadSize.
     */
    private String downloadUrl;
    /**
     * Both sizes are longs, so values beyond the int range that limits playSize32 and playSize64
     * still fit.
     */
    private long downloadSize;
    private long downloadedSize;
    private String downloadedSaveFilePath;
    /**
     * A raw int; no constants or checks for its values live here.
     */
    private int downloadStatus;
    private long downloadTime;
    /**
     * Read through isAutoPaused() and written through setAutoPaused, names that match the field.
     */
    private boolean isAutoPaused;
    /**
     * A String, unlike the int insertSequence next to it; nothing here ties the two together.
     */
    private String sequenceId;
    private int insertSequence;
    /**
     * Raw long as stored; no unit is applied here.
     */
    private long timeline;
    /**
     * For an ordinary sound these schedule fields keep 0 or null unless something sets them.
     */
    private long scheduleId;
    /**
     * Start and end times are Strings and set-only; no format is parsed or checked here.
     */
    private String startTime;
    private String endTime;
    private int programId;
    /**
     * An int, while Schedule.getRadioId returns a long; copying one into the other needs a cast,
     * and an id above 2,147,483,647 would wrap.
     */
    private int radioId;
    private String radioName;
    /**
     * Same four-URL layout as Program and Radio, with rate and format in each name; copy them
     * pairwise.
     */
    private String radioRate24AacUrl;
    private String radioRate24TsUrl;
    private String radioRate64AacUrl;
    private String radioRate64TsUrl;

    /**
     * Null when there is no announcer or none was set; check before reading its nickname or id.
     */
    private Announcer announcer;
    /**
     * Null in the same cases; check before reading its id, title or covers.
     */
    private SubordinatedAlbum album;

    public String getTrackTitle() {
        return trackTitle;
    }

    public void setTrackTitle(String trackTitle) {
        this.trackTitle = trackTitle;
    }

    public void setTrackTags(String trackTags) {
        this.trackTags = trackTags;
    }

    public void setTrackIntro(String trackIntro) {
        this.trackIntro = trackIntro;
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

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPlayCount() {
        return playCount;
    }

    public void setPlayCount(int playCount) {
        this.playCount = playCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public void setCommentCount(int commentCount) {
        this.commentCount = commentCount;
    }

    public void setDownloadCount(int downloadCount) {
        this.downloadCount = downloadCount;
    }

    public void setLike(boolean isLike) {
        this.isLike = isLike;
    }

    public void setSource(int source) {
        this.source = source;
    }

    public void setPlaySource(int playSource) {
        this.playSource = playSource;
    }

    public void setTrackStatus(int trackStatus) {
        this.trackStatus = trackStatus;
    }

    public void setOrderNum(int orderNum) {
        this.orderNum = orderNum;
    }

    public int getOrderPositon() {
        return orderPositon;
    }

    public void setOrderPositon(int orderPositon) {
        this.orderPositon = orderPositon;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getLastPlayedMills() {
        return lastPlayedMills;
    }

    public void setLastPlayedMills(int lastPlayedMills) {
        this.lastPlayedMills = lastPlayedMills;
    }

    public String getPlayUrl32() {
        return playUrl32;
    }

    public void setPlayUrl32(String playUrl32) {
        this.playUrl32 = playUrl32;
    }

    public void setPlaySize32(int playSize32) {
        this.playSize32 = playSize32;
    }

    public String getPlayUrl64() {
        return playUrl64;
    }

    public void setPlayUrl64(String playUrl64) {
        this.playUrl64 = playUrl64;
    }

    public void setPlaySize64(int playSize64) {
        this.playSize64 = playSize64;
    }

    public String getPlayUrl64M4a() {
        return playUrl64M4a;
    }

    public void setPlayUrl64M4a(String playUrl64M4a) {
        this.playUrl64M4a = playUrl64M4a;
    }

    public void setPlaySize64m4a(String playSize64m4a) {
        this.playSize64m4a = playSize64m4a;
    }

    public String getPlayUrl24M4a() {
        return playUrl24M4a;
    }

    public void setPlayUrl24M4a(String playUrl24M4a) {
        this.playUrl24M4a = playUrl24M4a;
    }

    public void setPlaySize24M4a(String playSize24M4a) {
        this.playSize24M4a = playSize24M4a;
    }

    public void setPlayPathHq(String playPathHq) {
        this.playPathHq = playPathHq;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public long getDownloadSize() {
        return downloadSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadedSize() {
        return downloadedSize;
    }

    public void setDownloadedSize(long downloadedSize) {
        this.downloadedSize = downloadedSize;
    }

    public String getDownloadedSaveFilePath() {
        return downloadedSaveFilePath;
    }

    public void setDownloadedSaveFilePath(String downloadedSaveFilePath) {
        this.downloadedSaveFilePath = downloadedSaveFilePath;
    }

    public int getDownloadStatus() {
        return downloadStatus;
    }

    public void setDownloadStatus(int downloadStatus) {
        this.downloadStatus = downloadStatus;
    }

    public long getDownloadTime() {
        return downloadTime;
    }

    public void setDownloadTime(long downloadTime) {
        this.downloadTime = downloadTime;
    }

    public boolean isAutoPaused() {
        return isAutoPaused;
    }

    public void setAutoPaused(boolean isAutoPaused) {
        this.isAutoPaused = isAutoPaused;
    }

    public String getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(String sequenceId) {
        this.sequenceId = sequenceId;
    }

    public void setInsertSequence(int insertSequence) {
        this.insertSequence = insertSequence;
    }

    public long getTimeline() {
        return timeline;
    }

    public void setTimeline(long timeline) {
        this.timeline = timeline;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setProgramId(int programId) {
        this.programId = programId;
    }

    public int getRadioId() {
        return radioId;
    }

    public void setRadioId(int radioId) {
        this.radioId = radioId;
    }

    public String getRadioName() {
        return radioName;
    }

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    public String getRadioRate24AacUrl() {
        return radioRate24AacUrl;
    }

    public void setRadioRate24AacUrl(String radioRate24AacUrl) {
        this.radioRate24AacUrl = radioRate24AacUrl;
    }

    public String getRadioRate24TsUrl() {
        return radioRate24TsUrl;
    }

    public void setRadioRate24TsUrl(String radioRate24TsUrl) {
        this.radioRate24TsUrl = radioRate24TsUrl;
    }

    public String getRadioRate64AacUrl() {
        return radioRate64AacUrl;
    }

    public void setRadioRate64AacUrl(String radioRate64AacUrl) {
        this.radioRate64AacUrl = radioRate64AacUrl;
    }

    public String getRadioRate64TsUrl() {
        return radioRate64TsUrl;
    }

    public void setRadioRate64TsUrl(String radioRate64TsUrl) {
        this.radioRate64TsUrl = radioRate64TsUrl;
    }

    public Announcer getAnnouncer() {
        return announcer;
    }

    public void setAnnouncer(Announcer announcer) {
        this.announcer = announcer;
    }

    public SubordinatedAlbum getAlbum() {
        return album;
    }

    public void setAlbum(SubordinatedAlbum album) {
        this.album = album;
    }
}
