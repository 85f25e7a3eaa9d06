/*
 * Groups featured images under a category id and key. The cursor constructor reads the category's
 * consecutive rows and advances the cursor itself, so a caller builds categories one after another
 * until the cursor is past its last row. flattenImages then joins the images of all groups, in
 * list order.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.List;

public class FeaturedImageCategory {

    public static class FeaturedImageCategoryUris implements BaseColumns
    {
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/featured_images_categories");
        public static final Uri URI_VIEW_FEATURED_IMAGE_CATEGORIES_WITH_IMAGES = Uri.parse("content://com.quanovo.thehub.provider/featured_images_categories_with_images");
    }

    private final int id;
    private final String key;

    private final List<FeaturedImage> images;

    public FeaturedImageCategory(Cursor cursor)
    {
        images = new ArrayList<>();

        String columnPrefix = "";
        // When the prefixed key column is present, the id and key reads switch to prefixed names.
        if (cursor.getColumnIndex("featured_images_categories_key") != -1) {
            columnPrefix = "featured_images_categories_";

        }

        // kept to compare the category id of the following rows
        int idColumnIndex = cursor.getColumnIndexOrThrow(columnPrefix + "_id");
        this.id = cursor.getInt(idColumnIndex);

        this.key = cursor.getString(cursor.getColumnIndexOrThrow(columnPrefix + "key"));

        // Read the images on the consecutive rows of this category
        while(!cursor.isAfterLast() && cursor.getInt(idColumnIndex) == id) {
            FeaturedImage image = new FeaturedImage(cursor); // cursor will read "featured_images_" and keys.
            // Overwrites the category id that the image read from the row.
            image.setImageCategory(this);
            images.add(image);
            cursor.moveToNext();
        }
    }

    public FeaturedImageCategory(int id, String key, List<FeaturedImage> images) {
        // Stores the caller's list reference as given.
        this.images = images;
        this.id = id;
        this.key = key;
    }

    public void toContentValues(ContentValues values) {

        values.put(FeaturedImageCategoryUris._ID, this.id);
        values.put("key", this.key);
    }

    public String getKey() {
        return key;
    }

    public List<FeaturedImage> getImages() {
        return images;
    }

    public int getId() {
        return id;
    }

    public static List<FeaturedImage> flattenImages(List<FeaturedImageCategory> categories)
    {
        List<FeaturedImage> images = new ArrayList<>();

        // Duplicates and category order are kept as they are.
        for(int i=0; i < categories.size(); i++)
        {
            images.addAll(categories.get(i).getImages());
        }

        return images;
    }
}
