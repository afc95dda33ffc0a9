package com.ximalaya.ting.android.opensdk.httputil;

import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * Wraps an OkHttp response. The body can be read once.
 */
public class BaseResponse {
    private final Response response;

    public BaseResponse(Response response) {
        this.response = response;
    }

    public int getStatusCode() {
        return response.code();
    }

    /**
     * OkHttp's body is a one-shot stream, so a second read fails; keep the string.
     */
    public String getResponseBodyToString() throws IOException {
        return response.body().string();
    }
}
