/*
 * Mutable holder of one tag name, set from outside or through the setter.
 */
package com.ximalaya.ting.android.opensdk.model.tag;

/**
 * A tag within a category.
 */
public class Tag {
    private String tagName;

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }
}
