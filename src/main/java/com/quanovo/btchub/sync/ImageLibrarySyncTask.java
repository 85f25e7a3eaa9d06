/*
 * Pulls featured-image library changes since the given time and writes them to the content
 * provider. On success, sync parses the "images" object of the JSON into categories, each with its
 * images. storeImageLibrary builds one update per category for its metadata and one per image,
 * then applies the batches in order, so category metadata is written before images. JSON errors
 * carry the response into the SyncException; provider errors do not.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FileApis;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.FeaturedImage;
import com.quanovo.btchub.common.models.FeaturedImageCategory;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ImageLibrarySyncTask extends SyncTask
{
    @Override
    public String getPrefKey()
    {
        return "server_time_get_image_library";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        return auth.getUpdates().getImageLibrary();
    }

    @Override
    public ApiResponse2 sync(double sinceTime) throws SyncException
    {
        ApiResponse2 result = null;

        try
        {
            result = FileApis.getImageLibrary(sinceTime, null).execute();

            if (result.isSuccess())
            {
                // A missing or non-object "images" key throws JSONException, which is rethrown
                // with the response attached.
                storeImageLibrary(JsonParser2.parseFeaturedImages(result.getJson().getJSONObject("images")));
            }

            return result;
        }
        catch (JSONException e)
        {
            throw new SyncException(e, result);
        }
    }

    private void storeImageLibrary(List<FeaturedImageCategory> featuredImageCategories) throws SyncException
    {
        ArrayList<ContentProviderOperation> categoryOps = Lists.newArrayList();
        ArrayList<ContentProviderOperation> categoryMetaOps = Lists.newArrayList();
        ArrayList<ContentProviderOperation> imageOps = Lists.newArrayList();

        // These two ContentValues objects are refilled for every category and image rather than
        // allocated per row.
        ContentValues categoryMetaCV = new ContentValues(2);
        ContentValues imageOpsCV = new ContentValues(5);

        for (FeaturedImageCategory category : featuredImageCategories)
        {
            category.toContentValues(categoryMetaCV);

            categoryMetaOps.add(ContentProviderOperation.newUpdate(FeaturedImageCategory.FeaturedImageCategoryUris.URI).withValues(categoryMetaCV).build());

            // Image operations are appended category by category, in the order the parser returned
            // them.
            for (FeaturedImage image : category.getImages())
            {
                image.toContentValues(imageOpsCV);

                imageOps.add(ContentProviderOperation.newUpdate(FeaturedImage.FeaturedImageUris.URI).withValues(imageOpsCV).build());
            }
        }

        try
        {
            // add categories
            App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", categoryOps);

            // add category meta
            logResults("IMAGELIB CAT", App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", categoryMetaOps));

            // add actual images
            ContentProviderResult[] result = App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", imageOps);

            // Results are logged against a flattened list of all images, matching the batch of one
            // operation per image.
            logBatchResults("IMAGELIB IMG", FeaturedImageCategory.flattenImages(featuredImageCategories), result);
        }
        catch (OperationApplicationException e)
        {
            // The SyncException here holds only the cause, not the server response.
            throw new SyncException(e);
        }
        catch (RemoteException e)
        {
            throw new SyncException(e);
        }
    }
}
