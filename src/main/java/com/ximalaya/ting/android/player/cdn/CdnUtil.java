package com.ximalaya.ting.android.player.cdn;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ximalaya.ting.android.opensdk.model.xdcs.CdnConfigModel;
import com.ximalaya.ting.android.player.Logger;
import com.ximalaya.ting.android.player.XMediaplayerJNI;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;

/**
 * CDN statistics of the player's downloads. Collection is on only while a CdnConfigModel is set;
 * records are written to the player log.
 */
public class CdnUtil {
    /**
     * Volatile, so a new model is seen by other threads without locking.
     */
    private static volatile CdnConfigModel sCdnConfigModel;

    /** The current thresholds, or null when CDN collection is off. */
    public static CdnConfigModel getCdnConfigModel() {
        return sCdnConfigModel;
    }

    public static void setCdnConfigModel(CdnConfigModel model) {
        sCdnConfigModel = model;
    }

    /**
     * Rounds to one decimal. A time (isSpeed false) is given in ms and returned in seconds, e.g.
     * 1260 gives 1.3; a speed is only rounded.
     */
    public static float oneDecimal(double v, boolean isSpeed) {
        double value = isSpeed ? v : v / 1000d;
        // Math.round on the tenths, then a float divide: 1260 ms gives 12.6, rounded 13, so 1.3 s;
        // 1250 gives 12.5, rounded up to 13, also 1.3.
        return Math.round(value * 10d) / 10f;
    }

    /** The IP address of url's host (a DNS lookup), or "" when it cannot be resolved. */
    public static String getUrlIp(String url) {
        try {
            String host = Uri.parse(url).getHost();
            if (TextUtils.isEmpty(host))
                return "";
            // Blocks for the DNS lookup, so keep it off the main thread; only one address is
            // returned.
            return InetAddress.getByName(host).getHostAddress();
        } catch (Exception e) {
            return "";
        }
    }

    /** The stack trace of t as text. */
    public static String exception2String(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Reports one attempt: writes the record, with the net type it was measured on, to the log. */
    public static void statDownLoadCDN(CdnCollectDataForPlay data, CdnConfigModel config) {
        if (data == null)
            return;
        // With no config the net type is left out of the line.
        String netType = config == null ? "" : " netType=" + config.getNetType();
        // A new Gson per record; null fields are left out of the JSON.
        Logger.log(XMediaplayerJNI.Tag, "cdn" + netType + " " + new Gson().toJson(data));
    }
}
