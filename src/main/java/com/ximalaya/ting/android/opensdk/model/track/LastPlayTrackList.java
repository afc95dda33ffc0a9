package com.ximalaya.ting.android.opensdk.model.track;

/**
 * The play list around a track last played from history.
 */
public class LastPlayTrackList extends CommonTrackList<Track> {
}
