/*
 * Callback with a single no-argument onReady notification.
 */
package com.ximalaya.ting.android.framework.commoninterface;

public interface IHandleOk {
	public void onReady();
}
