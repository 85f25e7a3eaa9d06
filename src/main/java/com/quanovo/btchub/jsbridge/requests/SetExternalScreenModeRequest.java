/*
 * Switches the bridge's cast presentation between mirror and non-mirror mode from the required
 * boolean mode parameter, and fails when the bridge has no presentation.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.presentation.CastPresentationController;

import java.util.Map;

public class SetExternalScreenModeRequest extends JsBridgeRequest{

    public SetExternalScreenModeRequest(final String requestUrl,
                                        final Map<String, String> parameters,
                                        final RequestType requestType,
                                        final WebViewBridge bridge) {
        super(requestUrl, parameters, requestType, bridge);
    }

    @Override
    protected RequestResult executeRequest(final Context context) throws JSBridgeException {
        // mode accepts only true, false, 1 or 0; 1 and true pass true to setMirrorMode.
        final boolean mirrorMode = getBooleanParam("mode");
        final CastPresentationController presentation = getBridge().getPresentation();
        if (presentation != null) {
            presentation.setMirrorMode(mirrorMode);
        } else {
            // Without a presentation the requested mode cannot be applied, so it is reported as an
            // unsupported value naming that mode.
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedValue, "mode: " + mirrorMode);
        }
        return successResult();
    }
}
