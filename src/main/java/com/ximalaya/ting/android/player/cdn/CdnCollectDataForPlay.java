/*
 * Mutable record of one CDN download attempt, filled through setters. CdnUtil.statDownLoadCDN
 * turns it into JSON with Gson, which reads the private fields directly. So fields with only a
 * setter still reach the log, and renaming a field changes its JSON key. String fields left unset
 * stay null, and Gson omits nulls by default. The primitive fields are always written, with 0 or
 * false when unset.
 */
package com.ximalaya.ting.android.player.cdn;

/**
 * One CDN download attempt of the player, as reported to the CDN statistics: times in seconds,
 * speeds in KB/s, sizes in bytes.
 */
public class CdnCollectDataForPlay {
    /**
     * Getters exist only for some fields; the rest are meant to be read only through
     * serialisation.
     */
    private String audioUrl;
    private String cdnIP;
    private String type;
    private String range;
    /**
     * Numbers such as size, amount downloaded, time and speed are kept as text, so the caller
     * formats them and Gson writes them as JSON strings.
     */
    private String fileSize;
    private String downloaded;
    private String downloadTime;
    private String downloadSpeed;
    private String downloadResult;
    private String viaInfo;
    private String statusCode;
    private String errorType;
    private String exceptionReason;
    /**
     * A float in seconds, the form CdnUtil.oneDecimal gives, where 1260 ms becomes 1.3.
     */
    private float connectedTime;
    /**
     * An int, so a byte count above Integer.MAX_VALUE cannot be held.
     */
    private int audioBytes;
    /**
     * Defaults to false, so an attempt never marked is reported as not timed out.
     */
    private boolean timeout;
    /**
     * Stays 0 until set, and Gson still writes that 0.
     */
    private long timestamp;

    public float getConnectedTime() {
        return connectedTime;
    }

    public void setConnectedTime(float connectedTime) {
        this.connectedTime = connectedTime;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public void setCdnIP(String cdnIP) {
        this.cdnIP = cdnIP;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setRange(String range) {
        this.range = range;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    public void setDownloaded(String downloaded) {
        this.downloaded = downloaded;
    }

    public void setDownloadTime(String downloadTime) {
        this.downloadTime = downloadTime;
    }

    public String getDownloadSpeed() {
        return downloadSpeed;
    }

    public void setDownloadSpeed(String downloadSpeed) {
        this.downloadSpeed = downloadSpeed;
    }

    public String getDownloadResult() {
        return downloadResult;
    }

    public void setDownloadResult(String downloadResult) {
        this.downloadResult = downloadResult;
    }

    public String getViaInfo() {
        return viaInfo;
    }

    public void setViaInfo(String viaInfo) {
        this.viaInfo = viaInfo;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }

    public String getExceptionReason() {
        return exceptionReason;
    }

    public void setExceptionReason(String exceptionReason) {
        this.exceptionReason = exceptionReason;
    }

    public void setAudioBytes(int audioBytes) {
        this.audioBytes = audioBytes;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
