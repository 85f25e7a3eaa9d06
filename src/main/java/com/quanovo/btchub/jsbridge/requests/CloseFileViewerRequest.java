/*
 * Closes the activity hosting the file viewer when the page asks for it.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.app.Activity;
import android.content.Context;

import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

public class CloseFileViewerRequest extends JsBridgeRequest {

    public CloseFileViewerRequest(String originalUrl, Map<String, String> parameters, RequestType type, WebViewBridge listener) {
        super(originalUrl, parameters, type, listener);
    }

    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException{
        // Only an Activity can be finished. Any other context is reported and thrown as code 98 by
        // throwFault, so the success result below is reached only after finish was called.
        if (context instanceof Activity){
            ((Activity)context).finish();
        } else {
            ErrorManager.throwFault("CloseFileViewer: context is not an Activity");
        }
        return successResult();
    }
}
