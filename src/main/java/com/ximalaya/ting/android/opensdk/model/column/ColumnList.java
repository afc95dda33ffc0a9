package com.ximalaya.ting.android.opensdk.model.column;

import java.util.List;

/**
 * One page of listen lists.
 */
public class ColumnList {
    /**
     * This is null when the page has no columns key; there is no default list.
     */
    private List<Column> columns;

    public List<Column> getColumns() {
        return columns;
    }
}
