package com.ximalaya.ting.android.opensdk.model.album;

import java.util.List;

/**
 * Latest updates of a batch of albums.
 */
public class UpdateBatchList {
    /**
     * There is one entry per album; it is null when the response has no list.
     */
    private List<UpdateBatch> list;

    public List<UpdateBatch> getList() {
        return list;
    }
}
