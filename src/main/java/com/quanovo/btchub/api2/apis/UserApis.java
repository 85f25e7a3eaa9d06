/*
 * Builds account requests: password reset, praise for a user, subscribing to and unsubscribing
 * from a user, reading and saving settings, logout and password change. Each factory returns a new
 * request for the caller to run. Only the password-reset request has its executor set here, to a
 * BasicRequestExecutor. The others keep whatever executor the request has by default.
 */
package com.quanovo.btchub.api2.apis;

import com.quanovo.btchub.api2.http.BasicRequestExecutor;

public class UserApis
{
    public static HubAPI forgotPassword(String email)
    {
        HubAPI api = new BasicHubAPI()
                .setApi(HubAPI.API.FORGOT_PASSWORD)
                .setString(HubAPI.API_FIELD.EMAIL , email);
        api.setExecutor(new BasicRequestExecutor());
        return api;
    }

    public static HubAPI addUserPraise(int userId, String comment)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.ADD_USER_PRAISE)
                .setInt(HubAPI.API_FIELD.USER_ID, userId)
                .setString(HubAPI.API_FIELD.MESSAGE, comment);
    }

    public static HubAPI unsubscribeFromUser(int userId)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.UNSUBSCRIBE_FROM_USER)
                .setInt(HubAPI.API_FIELD.USER_ID, userId);
    }

    public static HubAPI subscribeToUser(int userId)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.SUBSCRIBE_TO_USER)
                .setInt(HubAPI.API_FIELD.USER_ID, userId);
    }

    public static HubAPI getUserSettings()
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.GET_USER_SETTINGS);
    }

    public static HubAPI logout()
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.LOGOUT);
    }

    /**
     * The current password goes in PASSWORD and the replacement in NEW_PASSWORD, so swapped
     * arguments would be sent reversed.
     */
    public static HubAPI changePassword(String oldPassword, String newPassword)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.CHANGE_PASSWORD)
                .setString(HubAPI.API_FIELD.PASSWORD, oldPassword)
                .setString(HubAPI.API_FIELD.NEW_PASSWORD, newPassword);
    }

    /**
     * Only the API kind is set here; no settings values are filled in.
     */
    public static HubAPI saveUserSettings()
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.SAVE_USER_SETTINGS);
    }
}
