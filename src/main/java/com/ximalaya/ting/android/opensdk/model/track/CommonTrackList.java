package com.ximalaya.ting.android.opensdk.model.track;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A play list with the paging of the request it came from: params holds that request's
 * parameters, so the next page can be fetched. The tracks list is one instance for the object's
 * lifetime (adapters share it); pages are added to it, never swapped in.
 */
public class CommonTrackList<T> {
    /**
     * The list is created here, so a new instance never starts with a null list; getTracks hands
     * out this same object.
     */
    private List<T> tracks = new ArrayList<T>();
    private int totalPage;
    private int totalCount;
    private Map<String, String> params;

    public static <T> CommonTrackList<T> newInstance() {
        return new CommonTrackList<T>();
    }

    public List<T> getTracks() {
        return tracks;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Copies the paging and request parameters of a fetched page; the tracks are left alone.
     * A null page changes nothing.
     */
    public void updateCommonParams(TrackList page) {
        if (page == null) {
            return;
        }
        // Both totals are overwritten even when the page reports 0.
        totalPage = page.getTotalPage();
        totalCount = page.getTotalCount();
        // The params map is copied, so later changes to the page's params do not alter the request
        // kept for fetching the next page. A null map stays null.
        params = page.getParams() == null ? null : new HashMap<String, String>(page.getParams());
    }
}
