package com.ximalaya.ting.android.opensdk.model;

import com.ximalaya.ting.android.opensdk.util.XiMaDataSupport;

/**
 * Something the player can play: identified by its data id, with a kind ("track", "schedule",
 * "radio"). Two models of the same class are equal when their data ids are.
 */
public class PlayableModel extends XiMaDataSupport {
    private long dataId;
    private String kind;

    public long getDataId() {
        return dataId;
    }

    public void setDataId(long dataId) {
        this.dataId = dataId;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    @Override
    public boolean equals(Object o) {
        // getClass rather than instanceof keeps equals symmetric across subclasses: a Track and a
        // Radio with the same data id are not equal. kind is ignored.
        return o != null && o.getClass() == getClass() && ((PlayableModel) o).dataId == dataId;
    }

    @Override
    public int hashCode() {
        // Hashes dataId alone, matching equals.
        return Long.hashCode(dataId);
    }
}
