/*
 * Models a featured image as a File inside the featured-images directory, built from a
 * content-provider cursor row and written back as ContentValues. The cursor constructor accepts
 * plain table rows and also joined-view rows whose columns carry a "featured_images_" prefix.
 * Attaching a category later also replaces the stored category id. getUrl joins one of two base
 * URLs held in BasePreferences with the filename, so the matching setter must have stored that
 * base first.
 */
package com.quanovo.btchub.common.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.google.gson.annotations.SerializedName;

import java.io.File;

public class FeaturedImage extends File implements Identifiable {

    /**
     * Stores the base that getUrl prepends for images in category -100.
     */
    public static void setCompanyBaseUrl(String companyBaseUrl) {
        BasePreferences.getInstance().putString("company_base_url", companyBaseUrl);
    }

    /**
     * Stores the base that getUrl prepends for every other category id.
     */
    public static void setCategoryBaseUrl(String categoryBaseUrl) {
        BasePreferences.getInstance().putString("category_base_url", categoryBaseUrl);
    }

    public static class D extends FeaturedImageUris {}
    public static class FeaturedImageUris implements BaseColumns
    {
        public static final Uri URI = Uri.parse("content://com.quanovo.thehub.provider/featured_images");
        public static final Uri URI_VIEW_FEATURED_IMAGES_WITH_CATEGORY_AND_STORY =
                Uri.parse("content://com.quanovo.thehub.provider/featured_images_with_category_and_story");
        public static final Uri URI_VIEW_FEATURED_IMAGES_WITH_ENTITY = Uri.parse("content://com.quanovo.thehub.provider/featured_images_with_entity");
    }

    private static final long serialVersionUID = -7949092272140139755L;
    private final int id;
    private int categoryId;
    private final boolean immutable;
    private final boolean isDownloaded;

    @SerializedName("href")
    private final String filename;

    private FeaturedImageCategory imageCategory;

    public FeaturedImage(Cursor cursor) {
        // A static helper reads the filename because the File superclass has to be built before
        // any field can be set.
        super(FileUtils.getFeaturedImagesDir(), readFilename(cursor));

        // If the prefixed filename column is found, every read below switches to prefixed names,
        // and a missing prefixed column then throws.
        String columnPrefix = "";
        if (cursor.getColumnIndex("featured_images_filename") != -1) {
            columnPrefix = "featured_images_";

        }

        this.id = cursor.getInt(cursor.getColumnIndexOrThrow(columnPrefix + "_id"));

        this.categoryId = cursor.getInt(cursor.getColumnIndexOrThrow(columnPrefix + "category_id"));
        this.filename = cursor.getString(cursor.getColumnIndexOrThrow(columnPrefix + "filename"));
        this.immutable = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(columnPrefix + "immutable")));
        this.isDownloaded = QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow(columnPrefix + "is_downloaded")));
    }

    private static String readFilename(Cursor cursor){
        return cursor.getColumnIndex("featured_images_filename") != -1
                ? cursor.getString(cursor.getColumnIndexOrThrow("featured_images_filename"))
                : cursor.getString(cursor.getColumnIndexOrThrow("filename"));
    }

    /**
     * Neither is_downloaded nor the attached category object is put here.
     */
    public void toContentValues(ContentValues values) {

        values.put(FeaturedImageUris._ID, this.id);

        values.put("category_id", this.categoryId);
        values.put("filename", this.filename);
        values.put("immutable", QueryUtils.toInt(this.immutable));
    }

    public void setImageCategory(FeaturedImageCategory category)
    {
        this.imageCategory = category;
        // Keeping categoryId in step with the category decides which base URL getUrl uses. A null
        // category throws when its id is read.
        this.categoryId = category.getId();
    }

    /**
     * Example: with categoryId 5 and filename "a.jpg", the stored category base is followed
     * directly by "a.jpg", with no separator added.
     */
    public String getUrl() {

        // category id -100 marks company images
        if(categoryId == -100) {
            return BasePreferences.getInstance().getString("company_base_url", "") + filename;
        }
        else
        {
            return BasePreferences.getInstance().getString("category_base_url", "") + filename;
        }
    }

    @Override
    public int getId() {
        return this.id;
    }

    public boolean isDownloaded() {
        return isDownloaded;
    }

    public FeaturedImageCategory getImageCategory() {
        return imageCategory;
    }

    /**
     * Returns the stored filename field rather than the path segment that File would derive.
     */
    @Override
    public String getName() {
        return filename;
    }
}
