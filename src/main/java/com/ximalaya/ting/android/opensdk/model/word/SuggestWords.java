package com.ximalaya.ting.android.opensdk.model.word;

import java.util.List;

/**
 * Suggestions for a search prefix: albums and keywords.
 */
public class SuggestWords {
    /**
     * Either list stays null when not filled in; check before iterating.
     */
    private List<AlbumResult> albumList;
    private List<QueryResult> keyWordList;

    public List<AlbumResult> getAlbumList() {
        return albumList;
    }

    public List<QueryResult> getKeyWordList() {
        return keyWordList;
    }
}
