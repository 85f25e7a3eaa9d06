/*
 * Builds a search request that carries the query text under the SEARCH field, ready to run.
 */
package com.quanovo.btchub.api2.apis;

public class SearchApis
{
    public static HubAPI search(String query)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.SEARCH)
                .setString(HubAPI.API_FIELD.SEARCH, query);
    }
}
