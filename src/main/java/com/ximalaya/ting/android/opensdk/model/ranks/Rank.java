/*
 * Getters only: a rank's key, title, content type, cover and preview items, none set in this
 * class.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import java.util.List;

/**
 * A rank. rankContentType is "track", "album" or "anchor".
 */
public class Rank {
    private String rankKey;
    private String rankTitle;
    /**
     * Kept as the raw String; nothing here checks it against the three named values.
     */
    private String rankContentType;
    private String coverUrl;
    private List<RankItem> rankItemList;

    public String getRankKey() {
        return rankKey;
    }

    public String getRankTitle() {
        return rankTitle;
    }

    public String getRankContentType() {
        return rankContentType;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public List<RankItem> getRankItemList() {
        return rankItemList;
    }
}
