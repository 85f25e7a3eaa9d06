/*
 * Sends a GET to a fixed push-service address with the request's E field appended as the e query
 * parameter, and parses the reply with ResponseParser. Protocol and I/O errors are returned as
 * exception results rather than thrown.
 */
package com.quanovo.btchub.api2.http;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.ResponseParser;
import com.quanovo.btchub.api2.apis.BasicHubAPI;
import com.quanovo.btchub.api2.apis.HubAPI;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class PushLocateExecutor implements RequestExecutor {

    @Override
    public ApiResponse2 execute(BasicHubAPI basicHubAPI) {
        ApiResponse2 response2;
        try {
            // The request's endpoint and other parameters are not used here; only the E field
            // reaches the server.
            HttpResponse httpResponse = basicHubAPI.getHttpHelper().get("https://push.hub.example/whereis?e=" + basicHubAPI.getString(HubAPI.API_FIELD.E));
            response2 = ResponseParser.parse(httpResponse, basicHubAPI);
        } catch (ClientProtocolException e) {
            response2 = ApiResponse2.ofException(basicHubAPI, e);
        } catch (IOException e) {
            response2 = ApiResponse2.ofException(basicHubAPI, e);
        }
        return response2;
    }

}
