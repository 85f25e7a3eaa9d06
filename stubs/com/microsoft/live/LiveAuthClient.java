// Stand-in for the Live SDK's sign-in client. The Microsoft account server can't be had, so sign-in
// is a plain stand-in: login signs in at once and is remembered in the app's preferences until logout.
package com.microsoft.live;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class LiveAuthClient {
    private final SharedPreferences preferences;
    private final String clientId;

    public LiveAuthClient(Context context, String clientId) {
        this.preferences = context.getSharedPreferences("live_sdk_stand_in", Context.MODE_PRIVATE);
        this.clientId = clientId;
    }

    public void initialize(Iterable<String> scopes, LiveAuthListener listener) {
        if (preferences.getBoolean(clientId, false)) {
            listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
        } else {
            listener.onAuthComplete(LiveStatus.NOT_CONNECTED, null, null);
        }
    }

    public void login(Activity activity, Iterable<String> scopes, LiveAuthListener listener) {
        preferences.edit().putBoolean(clientId, true).apply();
        listener.onAuthComplete(LiveStatus.CONNECTED, new LiveConnectSession(), null);
    }

    public void logout(LiveAuthListener listener) {
        preferences.edit().remove(clientId).apply();
        if (listener != null) {
            listener.onAuthComplete(LiveStatus.UNKNOWN, null, null);
        }
    }
}
