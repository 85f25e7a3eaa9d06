// Stand-in for the Dropbox Core SDK's Android session. Sign-in is a plain stand-in: starting the
// OAuth 2 flow grants a local token at once, which finishAuthentication then takes over.
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {
    private static String pendingToken;
    private final AppKeyPair appKeyPair;
    private String oauth2Token;
    private AccessTokenPair accessTokenPair;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void setOAuth2AccessToken(String token) {
        oauth2Token = token;
    }

    public void setAccessTokenPair(AccessTokenPair pair) {
        accessTokenPair = pair;
    }

    /**
     * Opens no browser or Dropbox app, unlike the Dropbox SDK; it only stores a pending token in a
     * static field that any session's finishAuthentication takes.
     */
    public void startOAuth2Authentication(Context context) {
        synchronized (AndroidAuthSession.class) {
            pendingToken = "local-" + appKeyPair.key + "-" + System.currentTimeMillis();
        }
    }

    public boolean authenticationSuccessful() {
        synchronized (AndroidAuthSession.class) {
            return pendingToken != null;
        }
    }

    public void finishAuthentication() throws IllegalStateException {
        synchronized (AndroidAuthSession.class) {
            if (pendingToken == null) {
                throw new IllegalStateException("No authentication in progress");
            }
            oauth2Token = pendingToken;
            pendingToken = null;
        }
    }

    public String getOAuth2AccessToken() {
        return oauth2Token;
    }

    public boolean isLinked() {
        return oauth2Token != null || accessTokenPair != null;
    }

    public void unlink() {
        oauth2Token = null;
        accessTokenPair = null;
    }
}
