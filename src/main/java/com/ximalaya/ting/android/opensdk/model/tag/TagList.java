/*
 * Getters only; tagList stays null until filled.
 */
package com.ximalaya.ting.android.opensdk.model.tag;

import java.util.List;

/**
 * Tags of a category.
 */
public class TagList {
    private List<Tag> tagList;

    public List<Tag> getTagList() {
        return tagList;
    }
}
