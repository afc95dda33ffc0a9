/*
 * Holds the categories in one list that the setter swaps by reference, without copying or checking
 * for null.
 */
package com.ximalaya.ting.android.opensdk.model.category;

import java.util.List;

/**
 * All album categories.
 */
public class CategoryList {
    private List<Category> categories;

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
