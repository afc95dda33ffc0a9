/*
 * Defines the content authority and type codes used to build change-notification URIs, such as the
 * one LocalMediaService announces.
 */
package com.ximalaya.ting.android.framework.util;

import android.content.ContentUris;
import android.net.Uri;

public class DataContentObserver {

	public static final String AUTHORITY = "com.ximalaya.ting.android.dataChange";
	public static final Uri BASE_URI   = Uri.parse("content://" +AUTHORITY);
	public static final int TypeLoginIn = 0;
	public static final int TypeLoginOut = 1;
	public static final int TypeListenerChange = 2;
	public static final int TypeDownLoadTrack = 3;
	
	
	public static Uri getUriByType(int type)
	{
		Uri base = Uri.withAppendedPath(BASE_URI, "type");
		return ContentUris.withAppendedId(base, type);
	}
}
