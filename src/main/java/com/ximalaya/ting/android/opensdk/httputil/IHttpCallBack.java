/*
 * Receives async results: a Response, or a failure code (an HTTP status or 604) with a message.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import com.squareup.okhttp.Response;

public interface IHttpCallBack {
    public void onResponse(Response response);

    public void onFailure(int code, String errorMessage);
}
