/*
 * App-wide constants: storage paths under external storage, fixed flags, and the two values that
 * mark normal and reversed download order. The path fields are computed once, when the class is
 * first loaded.
 */
package com.ximalaya.ting.android.htc.constacts;

import android.os.Environment;

public class HTCConstants {
	public static final String REQUEST_SECRET = "REQUEST_SECRET_PLACEHOLDER";
	public static final String APP_BASE_DIR = Environment
			.getExternalStorageDirectory() + "/ting";
	/**
	 * This resolves to the external storage root followed by "/ting/images".
	 * HTCPrefConstants.CACHE_DIR holds the same suffix as a relative path.
	 */
	public static final String CACHE_DIR = APP_BASE_DIR + "/images";
	public static final String packageMD5 = "708efafaa85c9bf6db75795db3cdcaf6";
	public static final int FOCUS_SCALE = 2;
	public static final String EXIT_APP = "exit_app";
	
	public static final boolean isPageCanSlide = true;

	public static final int DOWNLOAD_ALBUM_SOUNDLIST_NORMAL_ORDER = 1;
	public static final int DOWNLOAD_ALBUM_SOUNDLIST_REVERSE_ORDER = -1;
	
	public static final boolean isRelease = true;

	public static String SIGNATURECONSTANT = "SIGNATURE_CONSTANT_PLACEHOLDER";
}
