package com.ximalaya.ting.android.opensdk.model.xdcs;

/**
 * Common part of a collected event: its sequence number and time (ms).
 */
public class BaseEvent {
    /**
     * No getters: these fields are only ever set here.
     */
    private int seqId;
    private long ts;

    public void setSeqId(int seqId) {
        this.seqId = seqId;
    }

    public void setTs(long ts) {
        this.ts = ts;
    }
}
