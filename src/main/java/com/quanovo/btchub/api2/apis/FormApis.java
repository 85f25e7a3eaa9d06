/*
 * Wraps form data, passed as one string, in a form-submission request for the caller to run.
 */
package com.quanovo.btchub.api2.apis;

public class FormApis
{
    public static HubAPI submitForm(String data)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.FORM_SUBMISSION)
                .setString(HubAPI.API_FIELD.DATA, data);
    }
}
