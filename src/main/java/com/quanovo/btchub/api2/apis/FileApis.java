/*
 * Builds file requests: uploading a featured image, fetching a thumbnail at a given size, listing
 * the image library since a time, and sharing a file by id with a recipient string. Every factory
 * chains setters on a new request and hands it back unsent.
 */
package com.quanovo.btchub.api2.apis;

import java.io.File;

public class FileApis
{
    public static HubAPI addFeaturedImage(File file)
    {
        return  new BasicHubAPI()
                .setApi(HubAPI.API.ADD_FEATURED_IMAGE)
                .setFile(HubAPI.API_FIELD.FEATURED_IMG, file);
    }

    public static HubAPI getFileThumbnail(int id, int width, int height)
    {
        // Width and height are passed through as given, with no range check here.
        return  new BasicHubAPI()
                .setApi(HubAPI.API.GET_FILE_THUMBNAIL)
                .setId(id)
                .setInt(HubAPI.API_FIELD.WIDTH, width)
                .setInt(HubAPI.API_FIELD.HEIGHT, height);
    }

    public static HubAPI getImageLibrary(double since, String extras)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.GET_IMAGE_LIBRARY)
                .setSinceTime(since);
    }

    public static HubAPI shareFileToServer(int fileId, String csvEmailList)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.SERVER_SHARE_FILE)
                .setInt(HubAPI.API_FIELD.FILE_ID, fileId)
                .setString(HubAPI.API_FIELD.TO, csvEmailList);
    }
}
