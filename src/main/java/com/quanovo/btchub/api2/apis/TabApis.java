/*
 * Builds a request that adds a tab, sending its name, type, URL, featured image id and the
 * myChannel flag.
 */
package com.quanovo.btchub.api2.apis;

public class TabApis
{
    public static HubAPI addTab(String name, String type, String url, boolean myChannel, int imageId)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.ADD_TAB)
                .setString(HubAPI.API_FIELD.NAME, name)
                .setString(HubAPI.API_FIELD.TYPE, type)
                .setBoolean(HubAPI.API_FIELD.MY_CHANNEL, myChannel)
                .setInt(HubAPI.API_FIELD.FEATURED_IMG_ID, imageId)
                .setString(HubAPI.API_FIELD.URL, url);
    }
}
