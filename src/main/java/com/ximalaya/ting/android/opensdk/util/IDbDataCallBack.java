package com.ximalaya.ting.android.opensdk.util;

/**
 * Receives the result of a database task, on the main thread.
 */
public interface IDbDataCallBack<T> {
    /**
     * Runs on the main thread, so it may update views directly.
     */
    void onResult(T result);
}
