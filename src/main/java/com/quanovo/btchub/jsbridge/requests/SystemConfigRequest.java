/*
 * Builds a SystemConfiguration describing the app for JavaScript. It holds localized singular and
 * plural nouns for channel, story and tab, a fixed theme colour, the server API address, and the
 * app and bridge versions. Values are read on each call from resources, server preferences and the
 * package manager.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;
import android.content.pm.PackageManager;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.SystemConfiguration;
import com.quanovo.btchub.common.preferences.ServerPreferences;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

public class SystemConfigRequest extends JsBridgeRequest {

    public SystemConfigRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge bridge) {
        super(requestId, params, requestType, bridge);
    }

    /**
     * Executes this request.
     * @return The request result.
     */
    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {

        // hub config.
        SystemConfiguration configuration = new SystemConfiguration();
        //fill system Terminology
        configuration.terminology.nounPlural.channel = context.getString(R.string.channels);
        configuration.terminology.nounPlural.story = context.getString(R.string.stories);
        configuration.terminology.nounPlural.tab = context.getString(R.string.tabs);
        configuration.terminology.nounSingular.channel = context.getString(R.string.channel);
        configuration.terminology.nounSingular.story = context.getString(R.string.story);
        configuration.terminology.nounSingular.tab = context.getString(R.string.tab);

        // Hard-coded ARGB hex, with alpha FF followed by the RGB value, not read from resources.
        configuration.mainThemeHexColor = "#FF26ACDE";

        // The stored base URL with the "/api" path appended directly.
        configuration.serverURL = ServerPreferences.getBaseUrl() + "/api";

        try {
            // Flags 0 requests only the basic package info, which includes versionName.
            configuration.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // Set inside the try, so it is assigned only when the version lookup succeeds.
            configuration.bridgeVersion = "2.0";

        } catch (PackageManager.NameNotFoundException e) {
            ErrorManager.reportAndThrow("Error fetching app version.", e);
        }

        return new RequestResult(SystemConfiguration.class, configuration);
    }
}
