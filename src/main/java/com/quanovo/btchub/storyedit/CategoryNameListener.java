/*
 * Callback interface that receives the name of a chosen category.
 */
package com.quanovo.btchub.storyedit;

public interface CategoryNameListener {
    void onCategoryChosen(String categoryName);
}
