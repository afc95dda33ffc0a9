/*
 * Reads the active network through ConnectivityManager and sorts it into one of three kinds; the
 * Wi-Fi and mobile checks just compare that kind. getOperator separately matches the SIM operator
 * code against two fixed code tables.
 */
package com.ximalaya.ting.android.opensdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The current network, read through ConnectivityManager.
 */
public class NetworkType {

    public enum NetWorkType {
        /** no connected network */
        NETWORKTYPE_INVALID,
        /** Wi-Fi (or another unmetered link such as Ethernet) */
        NETWORKTYPE_WIFI,
        /** mobile data */
        NETWORKTYPE_MOBILE
    }

    /** SIM operator codes (MCC+MNC) of China Unicom (1) and China Telecom (2). */
    private static final String[] UNICOM = {"46001", "46006", "46009"};
    private static final String[] TELECOM = {"46003", "46005", "46011"};

    public static NetWorkType getNetWorkType(Context context) {
        NetworkInfo info = getActiveNetwork(context);
        // A network that exists but is not yet connected, such as one still connecting, counts as
        // invalid, just as having no network at all does.
        if (info == null || !info.isConnected()) {
            return NetWorkType.NETWORKTYPE_INVALID;
        }
        // Any other connected type, such as Bluetooth or a VPN, falls to mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI || info.getType() == ConnectivityManager.TYPE_ETHERNET
                ? NetWorkType.NETWORKTYPE_WIFI : NetWorkType.NETWORKTYPE_MOBILE;
    }

    public static boolean isConnectToWifi(Context context) {
        return getNetWorkType(context) == NetWorkType.NETWORKTYPE_WIFI;
    }

    public static boolean isConnectMOBILE(Context context) {
        return getNetWorkType(context) == NetWorkType.NETWORKTYPE_MOBILE;
    }

    /** 1 = China Unicom, 2 = China Telecom, 0 = any other operator or no SIM. */
    public static int getOperator(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // With no telephony service the operator stays null and the result is 0.
        String operator = tm == null ? null : tm.getSimOperator();
        if (operator != null) {
            for (String code : UNICOM) {
                // Codes must match exactly, so a code with extra characters matches neither table.
                if (operator.equals(code)) {
                    return 1;
                }
            }
            for (String code : TELECOM) {
                if (operator.equals(code)) {
                    return 2;
                }
            }
        }
        return 0;
    }

    @SuppressWarnings("deprecation")
    private static NetworkInfo getActiveNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager yields null, which getNetWorkType reports as invalid.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
