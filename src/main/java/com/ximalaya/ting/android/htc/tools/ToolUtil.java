/*
 * Static helpers: the mobile-data confirmation check used by PlayTools.confirmNetwork, date
 * formatting, query-string and tag parsing, a cached channel lookup from manifest metadata, and
 * analytics event logging through MobclickAgent.
 */
package com.ximalaya.ting.android.htc.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.umeng.analytics.MobclickAgent;
import com.ximalaya.ting.android.htc.HTCApplication;
import com.ximalaya.ting.android.opensdk.util.Logger;
import com.ximalaya.ting.android.opensdk.util.NetworkType;
import com.ximalaya.ting.android.opensdk.util.SharedPreferencesUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ToolUtil {
	public static final String TAG = ToolUtil.class.getSimpleName();
	private static String channel = null;

	/**
	 * True only on a network that is neither Wi-Fi nor invalid while the Wi-Fi-only preference is
	 * on, and the preference counts as on when unset. With no application context or no network it
	 * returns false, so callers go ahead without asking.
	 */
	public static boolean isNetworkTypeNeedConfirm() {

		boolean isNeedConfirm = false;

		if (HTCApplication.getMyApplicationContext() != null) {
			NetworkType.NetWorkType netWorkType = NetworkType
					.getNetWorkType(HTCApplication.getMyApplicationContext());
			if (netWorkType == NetworkType.NetWorkType.NETWORKTYPE_INVALID
					|| netWorkType == NetworkType.NetWorkType.NETWORKTYPE_WIFI) {
				
				isNeedConfirm = false;
			} else {
				if (SharedPreferencesUtil
						.getInstance(HTCApplication.getMyApplicationContext())
						.getBoolean(ALiPrefConstants.IS_ENABLE_NETWORK_ONLY_WIFI, true)) {
					isNeedConfirm = true;
				}
			}
		}

		return isNeedConfirm;
	}

	public static String formatTime(long time, String format) {
		// Creates a new SimpleDateFormat per call, so no formatter instance is shared between
		// threads. time is in epoch milliseconds and is formatted in the default time zone and
		// locale.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date curDate = new Date(time);
		return formatter.format(curDate);
	}

	public static String formatTimeNew(long time, String format) {
		// Behaves the same as formatTime.
		SimpleDateFormat formatter = new SimpleDateFormat(format);
		Date curDate = new Date(time);
		return formatter.format(curDate);
	}

	/**
	 * Returns null for null or empty input, otherwise a map from each name to its first value. For
	 * example, "a=1&b&=3&c=x=y" gives a=1, b="" and c=x, and the pair with no name is dropped. A
	 * later duplicate name overwrites an earlier one, and no URL decoding is done.
	 */
	public static Map<String, String> getQueryMap(String query) {

		Map<String, String> map = null;
		if (TextUtils.isEmpty(query)) {

		} else {
			String[] params = query.split("&");
			map = new HashMap<String, String>();
			for (String param : params) {
				String[] arrayStr = param.split("=");
				String name = arrayStr.length > 0 ? arrayStr[0] : "";
				String value = arrayStr.length > 1 ? arrayStr[1] : "";
				if (!TextUtils.isEmpty(name)) {
					map.put(name, value);
				}
			}
		}
		return map;
	}

	/**
	 * Caches the value in a static field once it is found. Any failure, such as missing metadata,
	 * leaves it null, so the next call tries again.
	 */
	public static String getChannel(Context myApplication) {

	       if(channel == null){  
	    	   try {
	    		   ApplicationInfo appInfo = myApplication.getPackageManager()
	    				   .getApplicationInfo(myApplication.getPackageName(), PackageManager.GET_META_DATA);
	    		   channel = appInfo.metaData.getString("UMENG_CHANNEL");
	    	   } catch (Exception e) {

	    	   }
	       }
	       
	       return channel;
	}

	/**
	 * Returns the text before the first comma, or "" for null or empty input. For example, ",x"
	 * gives "".
	 */
	public static String getFirstTag(String tags){
		String firstTag = "";
		if(TextUtils.isEmpty(tags)){
			
		}else{
			String[] strList = tags.split(",");
			 firstTag = strList.length>0?strList[0]:"";
		}
		
		return  firstTag;
	}
	/**
	 * Sends the event only when con is non-null, then logs it.
	 */
	public static void onEvent(Context con, String eventId) {
		
		if(con!=null){
			 MobclickAgent.onEvent(con, eventId);
			 Logger.d(TAG, "事件统计"+eventId);
		}
		
	}

	/**
	 * Like the two-argument form, it sends eventId to MobclickAgent only when con is non-null.
	 */
	public static void onEvent(Context con, String eventId, String key,
			String value) {
		
		if(con!=null){
			 MobclickAgent.onEvent(con, eventId);
			 if(!TextUtils.isEmpty(key)){
				 Map<String, String> arg = new HashMap<String, String>();
				 arg.put(key, value);
			 }
			 Logger.d(TAG, "事件统计"+eventId);
		}
		
	}
}
