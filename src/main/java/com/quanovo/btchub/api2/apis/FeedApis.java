/*
 * Builds feed requests: a status change for one article, a feed listing limited by a since time,
 * and creation of a feed from a name and URL. Each call returns a new request that the caller then
 * runs.
 */
package com.quanovo.btchub.api2.apis;

public class FeedApis
{
    public static HubAPI createFeedStatusUpdate(int articleId, String status)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.FEED_STATUS_UPDATE)
                .setInt(HubAPI.API_FIELD.ARTICLE_ID, articleId)
                .setString(HubAPI.API_FIELD.STATUS, status);
    }

    public static HubAPI getFeeds(double since)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.FEEDS)
                .setSinceTime(since);
    }

    public static HubAPI createNewFeed(String name, String url)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.NEW_FEED)
                .setString(HubAPI.API_FIELD.NAME, name)
                .setString(HubAPI.API_FIELD.URL, url);
    }
}
