/*
 * Holds read-only CDN report thresholds: a connect timeout and an alert rate for wifi, a second
 * pair for non-wifi networks, and netType for the network; nothing here chooses between the pairs.
 */
package com.ximalaya.ting.android.opensdk.model.xdcs;

/**
 * CDN report thresholds. netType: -1 none, 0 mobile, 1 wifi; timeouts in
 * seconds, alert rates in KB/s.
 */
public class CdnConfigModel {
    private int netType;
    private long cdnNotWifiConnectTimeout;
    private long cdnNotWifiAlertRate;
    private long cdnWifiConnectTimeout;
    private long cdnWifiAlertRate;

    public int getNetType() {
        return netType;
    }

    public long getCdnNotWifiConnectTimeout() {
        return cdnNotWifiConnectTimeout;
    }

    public long getCdnNotWifiAlertRate() {
        return cdnNotWifiAlertRate;
    }

    public long getCdnWifiConnectTimeout() {
        return cdnWifiConnectTimeout;
    }

    public long getCdnWifiAlertRate() {
        return cdnWifiAlertRate;
    }
}
