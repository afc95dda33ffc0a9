package com.ximalaya.ting.android.opensdk.datatrasfer;

/**
 * Answer of a CommonRequest call, delivered on the main thread.
 */
public interface IDataCallBack<T> {
    /**
     * CommonRequest never passes null here; a null answer goes to onError instead.
     */
    void onSuccess(T object);

    void onError(int code, String message);
}
