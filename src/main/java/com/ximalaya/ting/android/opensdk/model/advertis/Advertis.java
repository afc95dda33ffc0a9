package com.ximalaya.ting.android.opensdk.model.advertis;

/**
 * An ad. Only the fields an app download reads; no ads are served.
 */
public class Advertis {
    /**
     * There are no setters, so these stay null and false unless set by reflection.
     */
    private String name;
    private String linkUrl;
    private boolean isAutoNotifyInstall;

    public String getName() {
        return name;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public boolean getIsAutoNotifyInstall() {
        return isAutoNotifyInstall;
    }
}
