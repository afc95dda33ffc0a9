/*
 * Getters only; rankList stays null until filled.
 */
package com.ximalaya.ting.android.opensdk.model.ranks;

import java.util.List;

/**
 * All ranks.
 */
public class RankList {
    private List<Rank> rankList;

    public List<Rank> getRankList() {
        return rankList;
    }
}
