/*
 * Receives per-track download events; ExecutorDelivery calls each method on its handler's thread,
 * and onDelete gets no track.
 */
package com.ximalaya.ting.android.framework.download;

import com.ximalaya.ting.android.opensdk.model.track.Track;

public interface IDataCallback {
    public void onDownloadProgress(Track t);
    public void onStartNewTask(Track t);
    public void onComplete(Track t);
    public void onUpdateTrack(Track t);
    public void onCancel(Track t);
    public void onError(Track t);
    public void onDelete();
}
