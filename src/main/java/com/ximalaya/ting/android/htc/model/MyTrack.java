package com.ximalaya.ting.android.htc.model;

import com.ximalaya.ting.android.opensdk.model.track.Track;

/**
 * A track row of the batch download page: whether it is downloaded already and whether it is
 * picked.
 */
public class MyTrack {
	/**
	 * Plain public fields, read and set directly by the batch download list.
	 */
	public boolean isDownload;
	public boolean isChecked;
	private Track track;

	public Track getTrack() {
		return track;
	}

	public void setTrack(Track track) {
		this.track = track;
	}
}
