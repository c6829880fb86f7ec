/*
 * Pairs the two lists so that one call can hand back both. The setters keep the references they
 * are given and the getters return the same ones. A list is therefore null until set, and later
 * changes to a passed list show through its getter.
 */
package ca.dalviro.android.model;

import java.util.List;

/**
 * The featured books and the categories read from one books response.
 */
public class FeaturedCategoryBundle {

    private List<FeaturedBook> featuredList;
    private List<Category> categoryList;

    public FeaturedCategoryBundle() {
    }

    public List<FeaturedBook> getFeaturedList() {
        return featuredList;
    }

    public void setFeaturedList(List<FeaturedBook> featuredList) {
        this.featuredList = featuredList;
    }

    public List<Category> getCategoryList() {
        return categoryList;
    }

    public void setCategoryList(List<Category> categoryList) {
        this.categoryList = categoryList;
    }
}
