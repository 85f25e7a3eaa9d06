/*
 * Loads a single File, Story or User record for the page and returns it as a typed RequestResult.
 * The id is resolved first, where the words "myProfileId" and "currentFileId" stand for the
 * logged-in user and for the file behind the page's URL. Each case checks that the record exists
 * before fetching it, so a missing record becomes ObjectNotFound rather than a null result. Any
 * other entity type is rejected as unsupported.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

/** 
 * Gets an entity from the database to return to the calling web page.
 */

public class GetEntityRequest extends JsBridgeRequest {
	
	public GetEntityRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge bridge) {
		super(callbackId, paramsMap, requestType, bridge);
	}

	@Override
	public RequestResult executeRequest(Context context) throws JSBridgeException {
		// The id is resolved for every entity type, so "myProfileId" is accepted even for a Story
		// or File request.
		final int id = this.resolveEntityId();		
		RequestResult result;
		
		switch (getEntity()) {
		case File:
			// The exists variable is declared here and reused in the User case. Moving the User
			// case above this one would stop it compiling.
			boolean exists = HubDataAccess.getInstance().fileExists(id);
			if (exists) {
				HubFile file = HubDataAccess.getInstance().getHubFile(id);
				result = new RequestResult(HubFile.class, file);
			} else {
				throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
			}
			break;
		case Story:
			// Story ids go through one more resolveStoryId step. The error message still shows the
			// id before that step.
			int storyId = resolveStoryId(id);
			if (HubDataAccess.getInstance().storyExists(storyId)) {
				Story story = HubDataAccess.getInstance().getStory(storyId);
				result = new RequestResult(Story.class, story);
			} else {
				throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
			}
			break;
		case User:
			exists = HubDataAccess.getInstance().userExists(id);
			if (exists) {
				final User user = HubDataAccess.getInstance().getUser(id);
				result = new RequestResult(User.class, user);
			} else {
				throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
			}
			break;
		default:
			throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, "" + getEntity());
		}
		
		return result;
	}


	/**
	 * Resolve the "id" param as follows:
	 * - if it is a number leave it alone
	 * - if it is "myProfileId", resolve to the logged in user's id
	 * - if it is "currentFileId", resolve to the file represented
	 *   by the currently shown hub page.
	 *
	 * @return id - as a plain number
	 * @throws JSBridgeException
	 */
	public int resolveEntityId() throws JSBridgeException {
		final String idStr = getRequiredParam("id");
		int id;

		// Any value other than these two words must parse as an int via getIntParam.
		if ("myProfileId".equals(idStr)) {
			id = UserPreferences.getUserId();
		} else if ("currentFileId".equals(idStr)) {
			// parse the id out of the url
			String originalUrl = getOriginalUrl();
			String baseDirPath = FileUtils.getHtmlDir().getAbsolutePath();

			int baseDirIndex = originalUrl.indexOf(baseDirPath);

			String relativePath = baseDirIndex > -1 ? originalUrl.substring(baseDirIndex + baseDirPath.length()) : "";
			if (relativePath.length() > 0 && relativePath.charAt(0) == '/') {
				relativePath = relativePath.substring(1);
			}

			// Only the first path segment counts. "123/index.html" gives "123" and a lookup by the
			// name "123.btc". A URL outside the HTML dir, or one with no slash after it, yields
			// -1.
			int slashIndex = relativePath.indexOf("/");

			if (slashIndex > -1) {
				String fileId = relativePath.substring(0, slashIndex);
				String fileName = fileId + ".btc";
				HubFile file = HubDataAccess.getInstance().getHubFileByName(fileName);
				id = file != null ? file.getId() : -1;
			} else {
				id = -1;
			}

			// -1 stands for "not found" here, whether the URL did not match or no file has that
			// name.
			if (id == -1) {
				throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedValue, "Parameter: id, Value: " + idStr + ", url: " + originalUrl);
			}
		} else {
			// This path re-reads the "id" param as a number instead of parsing idStr.
			id = getIntParam("id");
		}

		return id;
	}
}
