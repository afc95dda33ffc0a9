/*
 * Singleton click filter: it rejects a click on the view that was last accepted if it comes less
 * than 600 ms later. Clicks on another view, or after the gap, are accepted and reset the
 * reference.
 */
package com.ximalaya.ting.android.framework.util;

import android.view.View;

import java.lang.ref.WeakReference;

public class OneClickHelper {
	private WeakReference<View> lastView;
	private long lastTime;
	private long disTime = 600;
	private static OneClickHelper oneClickHelper;
	private OneClickHelper(){}
	public static OneClickHelper getInstance(){
		if(oneClickHelper==null)
			oneClickHelper = new OneClickHelper();
		return oneClickHelper;
	}
	
	/**
	 * @return 如果返回true, 表示这次点击有效, 否则无效
	 */
	public boolean onClick(View v){
		// A rejected click does not update lastTime, so the window always counts from the last
		// accepted click.
		if ((System.currentTimeMillis() - lastTime < disTime) && (lastView != null && lastView.get() == v)) {
			return false;
		}else{
			lastView = new WeakReference<View>(v);
			lastTime = System.currentTimeMillis();
			return true;
		}
	}
}
