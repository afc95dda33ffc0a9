package com.ximalaya.ting.android.opensdk.model.column;

/**
 * A listen list's detail. By columnContentType the JSON is read as
 * ColumnDetailAlbum (1) or ColumnDetailTrack (2).
 */
public class ColumnDetail {
    /**
     * This value picks the subclass the JSON is read as. A plain ColumnDetail has no list, only
     * the intro and the editor.
     */
    private int columnContentType;
    private String columnIntro;
    private ColumnEditor columnEditor;

    public int getColumnContentType() {
        return columnContentType;
    }

    public String getColumnIntro() {
        return columnIntro;
    }

    public ColumnEditor getColumnEditor() {
        return columnEditor;
    }
}
