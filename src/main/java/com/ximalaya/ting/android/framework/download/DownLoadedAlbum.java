/*
 * Pairs a SubordinatedAlbum with a count of its downloaded tracks; getters and setters hold the
 * two values and toString prints both.
 */
package com.ximalaya.ting.android.framework.download;

import com.ximalaya.ting.android.opensdk.model.album.SubordinatedAlbum;

public class DownLoadedAlbum {
	/**
	 * Util.indexOfAlbum reads this album's id without a null check, so entries passed there must
	 * have it set.
	 */
	private SubordinatedAlbum mAlbum;
	private int mDownloadTrackCount;

	public SubordinatedAlbum getAlbum() {
		return mAlbum;
	}

	public void setAlbum(SubordinatedAlbum album) {
		this.mAlbum = album;
	}

	public int getDownloadTrackCount() {
		return mDownloadTrackCount;
	}

	public void setDownloadTrackCount(int downloadTrackCount) {
		this.mDownloadTrackCount = downloadTrackCount;
	}

	@Override
	public String toString() {
		return "DownLoadedAlbum [mAlbum=" + mAlbum + ", mDownloadTrackCount="
				+ mDownloadTrackCount + "]";
	}

}
