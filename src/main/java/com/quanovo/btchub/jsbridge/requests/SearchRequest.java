/*
 * Starts a search through the shared SearchManager with the page's keywords and reports plain
 * success to the page.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.search.SearchManager;

import java.util.Map;

public class SearchRequest extends JsBridgeRequest {

    public SearchRequest(String requestUrl, Map<String, String> parameters, RequestType requestType, WebViewBridge bridge) {
        super(requestUrl, parameters, requestType, bridge);
    }

    @Override
    public RequestResult executeRequest(final Context context) throws JSBridgeException {
        // keywords is optional: absent passes null to the search, while an empty value fails with
        // EmptyParameter.
        final String keywords = getOptionalParam("keywords");
        SearchManager.getInstance().startSearch(keywords, context);
        return successResult();
    }
}
