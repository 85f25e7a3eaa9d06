/*
 * Builds ready-to-run request objects for sign-in and token refresh, plus structure and
 * browser-restriction fetches. Each factory creates a fresh request, fills its fields through
 * chained setters and returns it unsent, so callers can add more fields before running it. Both
 * OAuth2 grant requests attach the executor that the request itself creates, while the token
 * variant attaches a PushLocateExecutor.
 */
package com.quanovo.btchub.api2.apis;

import com.quanovo.btchub.api2.AuthManager;
import com.quanovo.btchub.api2.http.PushLocateExecutor;

public class AuthApis
{
    /**
     * Private, so the class only serves its static factories.
     */
    private AuthApis()
    {

    }

    public static HubAPI withAuthToken(String token)
    {
        HubAPI authed = new BasicHubAPI();
        authed.setString(HubAPI.API_FIELD.E, token);
        authed.setExecutor(new PushLocateExecutor());
        return authed;
    }

    public static AuthAPI createOAuth2Request(double since)
    {
        AuthAPI api = new AuthAPI();
        api.withSinceTime(since);
        api.setAuthType("oauth2");
        return api;
    }

    public static AuthAPI createRefreshTokenRequest()
    {
        AuthAPI req = new AuthAPI();
        req.setAuthType("oauth2");
        req.withSinceTime(1.0E16);
        req.setGrantType("refresh_token");
        // Reads the stored refresh token once, when the request is built.
        req.setRefreshToken(AuthManager.getRefreshToken());
        req.setExecutor(req.createAuthExecutor());
        return req;
    }

    public static AuthAPI createPasswordGrantRequest()
    {
        AuthAPI authApi = new AuthAPI();
        authApi.withSinceTime(0);
        authApi.setGrantType("password");
        authApi.setAuthType("oauth2");
        authApi.setExecutor(authApi.createAuthExecutor());
        return authApi;
    }

    public static HubAPI getStructure(double since)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.GET_STRUCTURE)
                .setSinceTime(since);
    }

    public static HubAPI getBrowserRestrictions()
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.GET_BROWSER_RESTRICTIONS);
    }
}
