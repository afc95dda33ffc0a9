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

    public void setNetType(int netType) {
        this.netType = netType;
    }

    public long getCdnNotWifiConnectTimeout() {
        return cdnNotWifiConnectTimeout;
    }

    public void setCdnNotWifiConnectTimeout(long cdnNotWifiConnectTimeout) {
        this.cdnNotWifiConnectTimeout = cdnNotWifiConnectTimeout;
    }

    public long getCdnNotWifiAlertRate() {
        return cdnNotWifiAlertRate;
    }

    public void setCdnNotWifiAlertRate(long cdnNotWifiAlertRate) {
        this.cdnNotWifiAlertRate = cdnNotWifiAlertRate;
    }

    public long getCdnWifiConnectTimeout() {
        return cdnWifiConnectTimeout;
    }

    public void setCdnWifiConnectTimeout(long cdnWifiConnectTimeout) {
        this.cdnWifiConnectTimeout = cdnWifiConnectTimeout;
    }

    public long getCdnWifiAlertRate() {
        return cdnWifiAlertRate;
    }

    public void setCdnWifiAlertRate(long cdnWifiAlertRate) {
        this.cdnWifiAlertRate = cdnWifiAlertRate;
    }
}
