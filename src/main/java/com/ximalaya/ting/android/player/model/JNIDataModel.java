/*
 * Plain mutable holder that carries a file path and file size, a byte buffer with a separate
 * length count, and a status code as one object.
 */
package com.ximalaya.ting.android.player.model;

/**
 * 回调到Java层的数据模型
 */

public class JNIDataModel {
    public String filePath;
    public long fileSize;
    public byte[] buf;
    /**
     * Starts at 0, so an object made with the empty constructor reports no buffered bytes.
     */
    public int bufSize = 0;
    public int status;

    public JNIDataModel() {

    }

    public JNIDataModel(String filePath, long fileSize, byte[] buf, int bufSize, int status) {
        this.filePath = filePath;
        this.fileSize = fileSize;
        this.buf = buf;
        this.bufSize = bufSize;
        this.status = status;
    }

    /**
     * Leaves filePath null and fileSize 0.
     */
    public JNIDataModel(byte[] buf, int bufSize, int status) {
        this.buf = buf;
        this.bufSize = bufSize;
        this.status = status;
    }

}
