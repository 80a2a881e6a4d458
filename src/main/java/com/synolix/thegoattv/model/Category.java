/*
 * Holds a category's id, name and parent id as three texts fixed at construction, with no checks,
 * so nulls pass through unchanged.
 */
package com.synolix.thegoattv.model;

public class Category {
    private final String categoryId, categoryName, parentId;

    public Category(String categoryId, String categoryName, String parentId) {
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.parentId = parentId;
    }

    public String getCategoryId() { return categoryId; }
    public String getCategoryName() { return categoryName; }
    public String getParentId() { return parentId; }
}
