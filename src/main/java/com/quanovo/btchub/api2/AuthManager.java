/*
 * Keeps OAuth2 token data in the session's key-value store and refreshes it when needed.
 * ensureValidToken reads the stored expiry and access token. When a refresh is due, it runs a
 * refresh-token request, parses the returned Auth and passes it to saveAuth, which writes each
 * field back to the store. The store must be set on ApiSession before any of these methods run.
 */
package com.quanovo.btchub.api2;

import android.content.Context;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.apis.AuthAPI;
import com.quanovo.btchub.api2.apis.AuthApis;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.network.RequestConfigurator;

public class AuthManager {

    /**
     * Returns true when no refresh is needed or the refresh succeeds, and false when the refresh
     * request does not come back as success. The static synchronized lock on AuthManager.class
     * lets only one caller check and refresh at a time.
     */
    public synchronized static boolean ensureValidToken() {
        Context context = App.getContext();
        boolean result = true;

        long expireAt = getExpireAt();
        long now = System.currentTimeMillis();

        // if 30 seconds or less are remaining/expired, or there is no token, regenerate the token.
        boolean needsRefresh =
                ((expireAt != 0 && now + 30000 > expireAt)
                        || getAccessToken() == null);

        // Example: with expireAt 100000 and now 75000, 75000 + 30000 = 105000 > 100000, so a
        // refresh runs. An expireAt of 0 never triggers a refresh by itself; only a missing access
        // token does.
        if (needsRefresh) {
            // The refresh runs while holding the AuthApis class lock in addition to the lock on
            // AuthManager.class.
            synchronized (AuthApis.class) {
                AuthAPI authApi = AuthApis.createRefreshTokenRequest();
                RequestConfigurator.applyDeviceDefaults(authApi);
                RequestConfigurator.applyClientSettings(authApi);
                ApiResponse2 response = authApi.execute();

                if (!response.isSuccess()) {
                    ApiErrorHandler.getErrorMessage(context, response);
                    result = false;
                } else {
                    Auth auth = JsonParser2.parseAuth(response.getBody());
                    saveAuth(auth);
                }
            }
        }

        return result;
    }

    public static void saveAuth(Auth auth) {
        Auth.Oauth2 oauth2 = auth.getOauth2();
        // Nothing is stored unless a refresh token is present, so a reply without one leaves every
        // earlier value in place.
        if(oauth2 != null && oauth2.refreshToken != null) {
            setAccessToken(oauth2.accessToken);
            setExpiresIn(oauth2.expiresIn);
            setTokenType(oauth2.tokenType);
            setScope(oauth2.scope);
            setRefreshToken(oauth2.refreshToken);
        }
    }

    public static void setRefreshToken(String refreshToken) {
        ApiSession.getInstance().getStore().set("refresh_token", refreshToken);
    }

    public static String getRefreshToken() {
        return ApiSession.getInstance().getStore().getString("refresh_token", null);
    }

    public static void setAccessToken(String accessToken) {
        ApiSession.getInstance().getStore().set("access_token", accessToken);
    }

    public static String getAccessToken() {
        return ApiSession.getInstance().getStore().getString("access_token", null);
    }

    /**
     * Returns 0 when no expiry has been saved, which ensureValidToken treats as having no known
     * expiry.
     */
    public static long getExpireAt() {
        return ApiSession.getInstance().getStore().getLong("expire_at", 0);
    }

    /**
     * Stores an absolute expiry time, not the duration: expiresIn 3600 at time T becomes T +
     * 3,600,000 ms. The 1000L literal keeps the multiplication in long arithmetic.
     */
    public static void setExpiresIn(int value) {
        ApiSession.getInstance().getStore().putLong("expire_at", System.currentTimeMillis() + value * 1000L);
    }

    public static void setTokenType(String value) {
        ApiSession.getInstance().getStore().set("tokenType", value);
    }

    public static void setScope(String value) {
        ApiSession.getInstance().getStore().set("scope", value);
    }
}
