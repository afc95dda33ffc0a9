/*
 * urlGet appends the params to the URL, turns an empty or malformed URL into XimalayaException
 * 604, then adds headers from sConfig, which CommonRequest.setHttpConfig sets.
 */
package com.ximalaya.ting.android.opensdk.httputil;

import android.text.TextUtils;

import com.squareup.okhttp.Request;
import com.ximalaya.ting.android.opensdk.httputil.util.Util;

import java.util.Map;

/**
 * Builds OkHttp requests: the params go into the query string, and the headers of the current
 * Config (its property map and the proxy authorization) are added.
 */
public class BaseBuilder {
    /**
     * While null, requests get no extra headers.
     */
    private static Config sConfig;

    public static void setHttpConfig(Config config) {
        sConfig = config;
    }

    public static Request.Builder urlGet(String url, Map<String, String> params) throws XimalayaException {
        if (TextUtils.isEmpty(url)) {
            throw new XimalayaException(604, "empty url");
        }
        if (params != null && !params.isEmpty()) {
            // Uses "&" when the URL already has a query, otherwise "?".
            url = url + (url.contains("?") ? "&" : "?") + Util.ConvertMap2HttpParams(Util.encoderName(params));
        }
        Request.Builder builder;
        try {
            // OkHttp throws IllegalArgumentException for a URL it cannot parse.
            builder = new Request.Builder().url(url).get();
        } catch (IllegalArgumentException e) {
            throw new XimalayaException(604, "bad url: " + url);
        }
        // Read once so a concurrent setHttpConfig cannot change the config in the middle of one
        // build.
        Config config = sConfig;
        if (config != null) {
            if (config.property != null) {
                for (Map.Entry<String, String> entry : config.property.entrySet()) {
                    builder.header(entry.getKey(), entry.getValue());
                }
            }
            // Proxy-Authorization is added only when the proxy is on and the value is non-empty.
            if (config.useProxy && !TextUtils.isEmpty(config.authorization)) {
                builder.header("Proxy-Authorization", config.authorization);
            }
        }
        return builder;
    }
}
