/*
 * Returns the story list for the current user, newest first, using the paging and filter settings
 * from getQueryOptions. Story is the only entity this request supports; any other entity is
 * rejected as unsupported.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

/** 
 * Query for entities in the database.
 */
public class StoryListRequest extends JsBridgeRequest {
		
	public StoryListRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge bridge) {
		super(callbackId, paramsMap, requestType, bridge);
	}

	@Override
	public RequestResult executeRequest(Context context) throws JSBridgeException {
		RequestResult result;

		QueryOptions options = getQueryOptions();
		
		switch (getEntity()) {
		case Story:
			// The ordering is fixed: sortBy is never read, and any orderBy coming from
			// getQueryOptions is replaced. Stories with the same creation time are sorted by
			// content_score, highest first, and then by title.
			options.orderBy = "created_at DESC, content_score DESC, title";
            result = new RequestResult(Story.class, HubDataAccess.getInstance().getStoriesForUser(options, false));
			break;
		default:
			throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, "" + getEntity());
		}
		
		return result;
	}	
}
