/*
 * Holds the hot search words as a read-only list of HotWord entries.
 */
package com.ximalaya.ting.android.opensdk.model.word;

import java.util.List;

/**
 * Hot search words.
 */
public class HotWordList {
    private List<HotWord> hotWordList;

    public List<HotWord> getHotWordList() {
        return hotWordList;
    }
}
