// Stand-in for the Box Android SDK's OAuth sign-in screen. Box's server can't be had, so sign-in is a
// plain stand-in: the screen answers at once with RESULT_OK and a locally made token pair.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.dao.BoxOAuthToken;

import java.util.HashMap;
import java.util.Map;

public class OAuthActivity extends Activity {
    private static final String EXTRA_CLIENT_ID = "client_id";

    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret,
            boolean allowShowRedirect, String redirectUrl) {
        return new Intent(context, OAuthActivity.class).putExtra(EXTRA_CLIENT_ID, clientId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String seed = getIntent().getStringExtra(EXTRA_CLIENT_ID) + "-" + System.currentTimeMillis();
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(BoxOAuthToken.FIELD_ACCESS_TOKEN, "access-" + seed);
        map.put(BoxOAuthToken.FIELD_REFRESH_TOKEN, "refresh-" + seed);
        map.put(BoxOAuthToken.FIELD_TOKEN_TYPE, "bearer");
        setResult(RESULT_OK, new Intent().putExtra("boxAndroidClient_oauth", new BoxAndroidOAuthData(map)));
        finish();
    }
}
