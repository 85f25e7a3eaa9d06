/*
 * Builds a request for the timezone list; it carries no fields.
 */
package com.quanovo.btchub.api2.apis;

public class TimezoneApis
{
    public static HubAPI getTimezones()
    {
        return new BasicHubAPI().setApi(HubAPI.API.TIMEZONES);
    }
}
