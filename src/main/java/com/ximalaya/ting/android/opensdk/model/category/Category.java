/*
 * Getters only; id is a long, while HotAggregation.categoryId is an int.
 */
package com.ximalaya.ting.android.opensdk.model.category;

/**
 * An album category.
 */
public class Category {
    private long id;
    private String categoryName;
    private String kind;
    private String coverUrlSmall;

    public long getId() {
        return id;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getKind() {
        return kind;
    }

    public String getCoverUrlSmall() {
        return coverUrlSmall;
    }
}
