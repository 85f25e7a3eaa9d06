/*
 * Lists stories, files or users for JavaScript, choosing the data source and a fixed sort order
 * from the request's entity type. The query options from the base request get an orderBy clause
 * and are passed to HubDataAccess. The rows come back in a RequestResult tagged with the model
 * class.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

public class ListEntitiesRequest extends JsBridgeRequest {

    public ListEntitiesRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge bridge) {
        super(requestId, params, requestType, bridge);
    }

    /**
     * Executes this request.
     *
     * @return The request result.
     */
    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {

        // setup query options
        QueryOptions qo = getQueryOptions();
        // Every branch that does not throw assigns this, so the return below always has a value.
        RequestResult requestResult;
        // fetch based on entity type.
        switch (getEntity()) {
            // Newest first, with ties broken by content score and then alphabetically by title.
            case Story:
                // set the sort order
                qo.orderBy = "created_at DESC, content_score DESC, title";

                requestResult = new RequestResult(Story.class, HubDataAccess.getInstance().getStoriesForUser(qo, true));
                break;
            case File:
                qo.orderBy = "created_at DESC, filename";
                requestResult = new RequestResult(HubFile.class, HubDataAccess.getInstance().getAllFiles(qo));
                break;
            // Ascending score, then last name, unlike the newest-first order used for stories and
            // files.
            case User:
                qo.orderBy = "score, last_name";

                requestResult = new RequestResult(User.class, HubDataAccess.getInstance().getUsers(qo));
                break;
            default:
                // Any other entity value is rejected, with the value's string form as the message.
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, "" + getEntity());
        }

        return requestResult;
    }
}
