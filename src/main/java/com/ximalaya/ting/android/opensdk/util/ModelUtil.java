package com.ximalaya.ting.android.opensdk.util;

import com.ximalaya.ting.android.opensdk.model.live.program.Program;
import com.ximalaya.ting.android.opensdk.model.live.schedule.Schedule;
import com.ximalaya.ting.android.opensdk.model.track.Track;

/**
 * Conversions between model types.
 */
public class ModelUtil {

    /**
     * A radio schedule played as a Track (kind "schedule") back as a Schedule: the schedule id,
     * the radio, and the program with the title, cover and stream URLs the track carries.
     */
    public static Schedule trackToSchedule(Track track) {
        Schedule schedule = new Schedule();
        // The schedule id, not the track id, becomes the data id.
        schedule.setDataId(track.getScheduleId());
        schedule.setKind("schedule");
        schedule.setRadioId(track.getRadioId());
        schedule.setRadioName(track.getRadioName());
        // The track's play count is used as the radio's play count.
        schedule.setRadioPlayCount(track.getPlayCount());
        Program program = new Program();
        program.setProgramName(track.getTrackTitle());
        // The large cover becomes the program's background picture.
        program.setBackPicUrl(track.getCoverUrlLarge());
        program.setRate24AacUrl(track.getRadioRate24AacUrl());
        program.setRate24TsUrl(track.getRadioRate24TsUrl());
        program.setRate64AacUrl(track.getRadioRate64AacUrl());
        program.setRate64TsUrl(track.getRadioRate64TsUrl());
        schedule.setRelatedProgram(program);
        return schedule;
    }
}
