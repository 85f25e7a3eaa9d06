/*
 * Makes sure a valid access token exists, then runs the basic multipart request with that token
 * attached. If the refresh fails, nothing is sent and an HTTP-error result with a null response is
 * returned.
 */
package com.quanovo.btchub.api2.http;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.apis.BasicHubAPI;

public class TokenRequestExecutor extends BasicRequestExecutor implements RequestExecutor {

    @Override
    public ApiResponse2 execute(BasicHubAPI basicHubAPI) {
        ApiResponse2 response;

        if (!AuthManager.ensureValidToken()) {
            response = ApiResponse2.ofHttpError(basicHubAPI, null);
        } else {
            // The token is read from the store after ensureValidToken, so a freshly refreshed
            // token is the one sent.
            basicHubAPI.setAccessToken(AuthManager.getAccessToken());
            response = super.execute(basicHubAPI);
        }

        return response;
    }
}
