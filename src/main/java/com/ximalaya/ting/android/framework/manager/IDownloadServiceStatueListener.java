/*
 * Callbacks for per-track download events, each identified by a string track id, plus one
 * signalling that a service binding succeeded.
 */
package com.ximalaya.ting.android.framework.manager;

public interface IDownloadServiceStatueListener {
	public void onStartCallBack(String trackId);
	public void onPauseCallBack(String trackId);
	public void onDownloadSuccessCallBack(String trackId, String path);
	public void onDownloadErrorCallBack(String trackId);
	public void onRemoveCallBack(String trackId);
	public void onServiceBindSuccess();
}
