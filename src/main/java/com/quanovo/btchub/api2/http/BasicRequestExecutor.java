/*
 * Sends a hub API request as a multipart POST to its endpoint with its string and file parameters,
 * then hands the HTTP response to ResponseParser. Protocol and I/O errors come back as exception
 * results rather than being thrown.
 */
package com.quanovo.btchub.api2.http;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.ResponseParser;
import com.quanovo.btchub.api2.apis.BasicHubAPI;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class BasicRequestExecutor implements RequestExecutor {

    @Override
    public ApiResponse2 execute(BasicHubAPI basicHubAPI) {
        ApiResponse2 response2 = null;

        // When the restriction-mode resource flag is on, the configured application key is set on
        // the request before the POST is sent.
        if(App.getContext().getResources().getBoolean(R.bool.application_restriction_mode)) {
            basicHubAPI.setApplicationKey(App.getContext().getString(R.string.application_key));
        }

        try {
            HttpResponse response = basicHubAPI.getHttpHelper().postMultipart(basicHubAPI.getEndpoint(), basicHubAPI.getStringParams(), basicHubAPI.getFileParams());

            response2 = ResponseParser.parse(response, basicHubAPI);

        } catch (ClientProtocolException e) {
            response2 = ApiResponse2.ofException(basicHubAPI, e);
        } catch (IOException e) {
            response2 = ApiResponse2.ofException(basicHubAPI, e);
        }

        return response2;
    }
}
