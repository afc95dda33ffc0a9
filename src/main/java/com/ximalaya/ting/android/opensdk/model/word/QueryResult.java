package com.ximalaya.ting.android.opensdk.model.word;

/**
 * A keyword suggested for a search prefix; highlightKeyword marks the match.
 */
public class QueryResult {
    private String keyword;
    /**
     * Marked copy of keyword; show keyword where plain text is needed.
     */
    private String highlightKeyword;

    public String getKeyword() {
        return keyword;
    }

    public String getHighlightKeyword() {
        return highlightKeyword;
    }
}
