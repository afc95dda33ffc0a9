/*
 * Getters only: a listen list's summary, none of it set in this class.
 */
package com.ximalaya.ting.android.opensdk.model.column;

/**
 * A listen list. columnContentType: 1 albums, 2 tracks.
 */
public class Column {
    private long columnId;
    /**
     * An int, as in ColumnDetail, while Banner keeps its columnContentType as a String.
     */
    private int columnContentType;
    private String columnTitle;
    private String columnSubTitle;
    private String columnFootNote;
    private String coverUrlSmall;
    /**
     * Raw long as stored; no unit is applied here.
     */
    private long releasedAt;

    public long getColumnId() {
        return columnId;
    }

    public int getColumnContentType() {
        return columnContentType;
    }

    public String getColumnTitle() {
        return columnTitle;
    }

    public String getColumnSubTitle() {
        return columnSubTitle;
    }

    public String getColumnFootNote() {
        return columnFootNote;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }

    public long getReleasedAt() {
        return releasedAt;
    }
}
