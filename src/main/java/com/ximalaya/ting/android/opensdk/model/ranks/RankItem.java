package com.ximalaya.ting.android.opensdk.model.ranks;

/**
 * One entry shown in a rank's preview.
 */
public class RankItem {
    /**
     * There is only a title, so an entry cannot be opened from this object alone.
     */
    private String title;

    public String getTitle() {
        return title;
    }
}
