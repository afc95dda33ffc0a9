/*
 * Getters only: titles, image and redirect URLs, the content type, three ids and two flags, none
 * set in this class.
 */
package com.ximalaya.ting.android.opensdk.model.banner;

/**
 * A focus image. bannerContentType says what a click opens: 2 album, 3 track,
 * 4 external web page, 6 album list, 7 track list, 8 and 10 in-app web page, 9 column.
 */
public class Banner {
    private long bannerId;
    private String bannerTitle;
    private String bannerShortTitle;
    private String bannerUrl;
    private String bannerRedirectUrl;
    private int bannerContentType;
    /**
     * The three ids sit side by side; any id not filled keeps the field default 0.
     */
    private long albumId;
    private long trackId;
    private long columnId;
    /**
     * A String here, whereas Column.columnContentType is an int, so compare by parsing or as text.
     */
    private String columnContentType;
    private boolean canShare;
    /**
     * Read through getIsExternalUrl, named after the field as it stands.
     */
    private boolean isExternalUrl;

    public long getBannerId() {
        return bannerId;
    }

    public String getBannerTitle() {
        return bannerTitle;
    }

    public String getBannerShortTitle() {
        return bannerShortTitle;
    }

    public String getBannerUrl() {
        return bannerUrl;
    }

    public String getBannerRedirectUrl() {
        return bannerRedirectUrl;
    }

    public int getBannerContentType() {
        return bannerContentType;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getTrackId() {
        return trackId;
    }

    public long getColumnId() {
        return columnId;
    }

    public String getColumnContentType() {
        return columnContentType;
    }

    public boolean isCanShare() {
        return canShare;
    }

    public boolean getIsExternalUrl() {
        return isExternalUrl;
    }
}
