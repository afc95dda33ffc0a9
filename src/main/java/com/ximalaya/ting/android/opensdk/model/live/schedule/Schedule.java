/*
 * Mutable holder of a schedule's radio id, radio name, play count and program, with identity from
 * the inherited data id.
 */
package com.ximalaya.ting.android.opensdk.model.live.schedule;

import com.ximalaya.ting.android.opensdk.model.PlayableModel;
import com.ximalaya.ting.android.opensdk.model.live.program.Program;

/**
 * A radio schedule entry (kind "schedule"); its data id is the schedule's id.
 */
public class Schedule extends PlayableModel {
    /**
     * A long here, but Track.radioId is an int, so copying into a Track narrows it: an id above
     * 2,147,483,647 would wrap.
     */
    private long radioId;
    private String radioName;
    private int radioPlayCount;
    /**
     * Null when no program is attached; read its name and URLs only after checking.
     */
    private Program relatedProgram;

    public long getRadioId() {
        return radioId;
    }

    public void setRadioId(long radioId) {
        this.radioId = radioId;
    }

    public String getRadioName() {
        return radioName;
    }

    public void setRadioName(String radioName) {
        this.radioName = radioName;
    }

    public int getRadioPlayCount() {
        return radioPlayCount;
    }

    public void setRadioPlayCount(int radioPlayCount) {
        this.radioPlayCount = radioPlayCount;
    }

    public Program getRelatedProgram() {
        return relatedProgram;
    }

    public void setRelatedProgram(Program relatedProgram) {
        this.relatedProgram = relatedProgram;
    }
}
