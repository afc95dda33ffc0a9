package com.ximalaya.ting.android.player;

/**
 * One downloaded block of audio data, such as an HLS segment.
 */
public class BufferItem {
    /**
     * May be null; getDataSize then reports 0.
     */
    private byte[] mBuffer;

    /**
     * Stores the array itself, not a copy; null empties the item.
     */
    public void setBuffer(byte[] buffer) {
        mBuffer = buffer;
    }

    public byte[] getBuffer() {
        return mBuffer;
    }

    /** Bytes held, 0 when empty. */
    public int getDataSize() {
        return mBuffer == null ? 0 : mBuffer.length;
    }
}
