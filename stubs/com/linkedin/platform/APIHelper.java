// Stand-in for the LinkedIn Mobile SDK's APIHelper: LinkedIn's API can't be reached here, so every request reports an error.
package com.linkedin.platform;

import android.content.Context;

import com.linkedin.platform.errors.LIApiError;
import com.linkedin.platform.listeners.ApiListener;

import org.json.JSONObject;

public class APIHelper {

    private static APIHelper instance;

    public static synchronized APIHelper getInstance(Context context) {
        if (instance == null) {
            instance = new APIHelper();
        }
        return instance;
    }

    public void postRequest(Context context, String url, JSONObject body, ApiListener listener) {
        listener.onApiError(new LIApiError("LinkedIn API is not available: " + url));
    }
}
