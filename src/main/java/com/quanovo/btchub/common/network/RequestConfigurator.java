/*
 * Fills an AuthAPI request in place through three independent steps: device and locale details,
 * client identity plus push token, and credentials chosen by sign-in mode. Each step returns the
 * same api object, so the calls can be chained.
 */
package com.quanovo.btchub.common.network;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.apis.AuthAPI;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.pushmessages.GcmRegistrationManager;

public class RequestConfigurator {

    public static AuthAPI applyDeviceDefaults(AuthAPI api) {
        api.setDeviceId(DeviceUtils.getDeviceId());
        api.setString(HubAPI.API_FIELD.CLIENT_PLATFORM, "android");
        api.setString(HubAPI.API_FIELD.CLIENT_VERSION, App.getVersion());
        // The language comes from the locale of the current resource configuration, for example
        // "en" for an English locale.
        api.setString(HubAPI.API_FIELD.LANG_CODE, App.getContext().getResources().getConfiguration().locale.getLanguage());
        return api;
    }

    public static AuthAPI applyClientSettings(AuthAPI api) {
        // The client id and secret pair depends on sign-in mode: mode 3 uses the SAML pair, and
        // every other mode uses the default pair.
        if (ServerPreferences.getSigninMode() != 3) {
            api.setClientSecret("YOUR_CLIENT_SECRET");
            api.setClientId("androidv4");
        } else {
            api.setClientSecret("YOUR_SAML_CLIENT_SECRET");
            api.setClientId("android_saml");
        }
        // The stored push registration id is sent as the request token.
        api.setToken(GcmRegistrationManager.getStoredRegistrationId());
        return api;
    }

    public static AuthAPI applyCredentials(AuthAPI api, String username, String password, int signinMode) {
        // Modes 0 and 1 send the username as the email, and mode 2 sends it as the LDAP username.
        // Mode 3 sends no credentials and only sets the auth type. Any other mode leaves the api
        // unchanged, and a null password is not set.
        switch (signinMode) {
            case 0:
            case 1: {
                api.setEmail(username);
                if (password != null) {
                    api.setPassword(password);
                }
                break;
            }
            case 2: {
                api.setString(HubAPI.API_FIELD.LDAP_USERNAME, username);
                if (password != null) {
                    api.setPassword(password);
                }
                break;
            }
            case 3: {
                api.setAuthType("saml");
                break;
            }
        }

        return api;
    }
}
