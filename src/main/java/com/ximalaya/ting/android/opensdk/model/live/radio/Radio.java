/*
 * Carries a radio channel's names, schedule id, covers, four stream URLs and a play count, set
 * through setters, with the inherited data id and kind as identity. Equality in PlayableModel also
 * compares classes, so a Radio never equals a Schedule or Track with the same data id.
 */
package com.ximalaya.ting.android.opensdk.model.live.radio;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;

/**
 * A radio channel as kept in the radio history; its data id is the radio's id.
 */
public class Radio extends PlayableModel {
    private String radioName;
    private String programName;
    private long scheduleId;
    private String coverUrlSmall;
    private String coverUrlLarge;
    private long updateAt;
    private String rate24AacUrl;
    private String rate24TsUrl;
    private String rate64AacUrl;
    private String rate64TsUrl;
    /**
     * An int, as Schedule.radioPlayCount is.
     */
    private int radioPlayCount;
    /**
     * Has a getter but no setter, so nothing in this class sets it; it stays false unless filled
     * from outside.
     */
    private boolean activityLive;

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    /**
     * Named setScheduleID with a capital ID; the field is scheduleId.
     */
    public void setScheduleID(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setCoverUrlSmall(String coverUrlSmall) {
        this.coverUrlSmall = coverUrlSmall;
    }

    public void setCoverUrlLarge(String coverUrlLarge) {
        this.coverUrlLarge = coverUrlLarge;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public void setRate24AacUrl(String rate24AacUrl) {
        this.rate24AacUrl = rate24AacUrl;
    }

    public void setRate24TsUrl(String rate24TsUrl) {
        this.rate24TsUrl = rate24TsUrl;
    }

    public void setRate64AacUrl(String rate64AacUrl) {
        this.rate64AacUrl = rate64AacUrl;
    }

    public void setRate64TsUrl(String rate64TsUrl) {
        this.rate64TsUrl = rate64TsUrl;
    }

    public void setRadioPlayCount(int radioPlayCount) {
        this.radioPlayCount = radioPlayCount;
    }

    public boolean isActivityLive() {
        return activityLive;
    }
}
