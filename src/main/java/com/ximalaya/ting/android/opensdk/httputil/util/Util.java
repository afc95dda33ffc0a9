package com.ximalaya.ting.android.opensdk.httputil.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

public class Util {

    /**
     * Returns a copy sorted by key with each value URL-encoded (UTF-8), so a query built from it
     * is the same string for the same params (signatures are computed over it).
     */
    public static Map<String, String> encoderName(Map<String, String> params) {
        // TreeMap iterates keys in String order, so equal params give the same query whatever the
        // order of the input map. For example, {b="x y", a="1"} joins to "a=1&b=x+y".
        Map<String, String> encoded = new TreeMap<String, String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // URLEncoder.encode throws on null, so a null value is sent as an empty value.
            String value = entry.getValue() == null ? "" : entry.getValue();
            try {
                encoded.put(entry.getKey(), URLEncoder.encode(value, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // Every Java platform must support UTF-8, so the raw value is kept only if this
                // cannot happen.
                encoded.put(entry.getKey(), value);
            }
        }
        return encoded;
    }

    /**
     * Joins already encoded params as key=value pairs with '&'.
     */
    public static String ConvertMap2HttpParams(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Keys and values are appended unchanged, so pass the encoderName output; otherwise
            // '&' or '=' in a value would split it.
            sb.append(entry.getKey()).append('=').append(entry.getValue());
        }
        return sb.toString();
    }
}
