package com.ximalaya.ting.android.opensdk.model.word;

/**
 * A hot search word.
 */
public class HotWord {
    /**
     * Nothing in this class assigns it; left unfilled, it stays null.
     */
    private String searchword;

    public String getSearchword() {
        return searchword;
    }
}
