package com.ximalaya.ting.android.opensdk.httputil.util;

import android.util.Base64;

public class BASE64Encoder {

    /**
     * Standard Base64 on one line; null bytes give an empty string.
     */
    public static String encode(byte[] data) {
        if (data == null) {
            return "";
        }
        // NO_WRAP drops the line breaks DEFAULT would add every 76 characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
