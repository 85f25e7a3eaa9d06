/*
 * Opens the story editor for a page request, either to create a new story or, for other request
 * types handled here, to work on an existing story resolved from its id. Parameters are read and
 * checked first: channel and title, an optional single text file, and expiry and notify settings.
 * The channel must exist and the context must be an Activity before StoryOpener.startEditor is
 * called. Success is reported at once, before the editor has produced anything.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.json.BridgeUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.story.StoryOpener;

import java.util.ArrayList;
import java.util.Map;

import lombok.SneakyThrows;

public class CreateStoryRequest extends JsBridgeRequest {
    public CreateStoryRequest (String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge webViewBridge) {
        super(callbackId, paramsMap, requestType, webViewBridge);
    }

    @Override
    @SneakyThrows
    public RequestResult executeRequest(Context context) {
        // Only the CreateStory type counts as a create request; any other type routed here needs a
        // storyId.
        final boolean isCreateRequest = getRequestType().equals(RequestType.CreateStory);
        final boolean isVisualRequest = getBooleanParamOrDefault("visual", false);
        final int channelId;
        final String title;

        // A non-visual create needs a real channel and title. In every other case both are
        // optional, and the rest of the method treats a channelId of -1 as "no channel".
        if (isCreateRequest && !isVisualRequest) {
            channelId = getIntParam("channelId"); //channelId is required if Create and not Visual
            title = getRequiredParam("title");
        } else {
            channelId = getOptionalIntParam("channelId");
            title = getOptionalParam("title");
        }
        //a create request has no storyId
        final int storyId = isCreateRequest ? -1 : resolveStoryId(getIntParam("storyId"));
        final String description = getOptionalParam("description");
        final long expiryTimeStamp = getLongParam("expiryTimeStamp");
        final boolean shouldNotify = getBooleanParamOrDefault("notify", false);

        final String fileName = getOptionalParam("fileName");
        final String fileExt = getOptionalParam("fileExt");
        final String fileDataStr = getOptionalParam("fileData");
        final ArrayList<Uri> fileList = new ArrayList<>();
        final ArrayList<String> fileDataList = new ArrayList<>();

        // The three file parameters go together: all or none. For example, fileName "notes" and
        // fileExt "txt" with no fileData fails with MissingParameter. The file data is reported
        // only by its length (for example "2000 chars"), so the payload does not end up in the
        // message.
        if (fileName != null || fileExt != null || fileDataStr != null) {
            if (fileName != null && fileExt != null && fileDataStr != null) {
                if (BridgeUtils.isTextFormat(fileExt)) {
                    // The URI name joins name and extension, so "notes" and "txt" give
                    // "notes.txt". The data string stays at the same index in fileDataList as its
                    // URI in fileList.
                    final Uri fileUri = HubFileOpener.buildFileUri(fileName + "." + fileExt, fileName);
                    fileList.add(fileUri);
                    fileDataList.add(fileDataStr);
                } else {
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedFileExtension, fileExt);
                }
            } else {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorMissingParameter,
                        "Some of the file parameter missing." +
                                " fileName: " + fileName +
                                ", fileExt: " + fileExt +
                                ", fileData: " + ((fileDataStr != null) ? fileDataStr.length() + " chars" : "null"));
            }
        }

        // The channel check runs before the Activity check, so a bad channelId is reported even
        // when the context is also wrong. A channelId of -1 skips the database lookup.
        if (channelId != -1 && HubDataAccess.getInstance().getChannel(channelId) == null) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "channelId: " + channelId);
        } else if (!(context instanceof Activity)) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorApplicationFaultError, "context not an Activity");
        }

        // startEditor needs an Activity, which is why non-Activity contexts are rejected just
        // above.
        StoryOpener.startEditor((Activity)context, storyId, isVisualRequest, title, description, channelId,
                fileList, fileDataList, null, expiryTimeStamp, shouldNotify, -1);

        return successResult();
    }
}
