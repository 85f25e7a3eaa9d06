package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.json.BridgeUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.presentation.CastPresentationController;

import java.util.Map;

/**
 * Implementation for the jsBridge ExternalPresentationCall request.
 * Forwards a javascript call to the active external presentation.
 */
public class ExternalPresentationCallRequest extends JsBridgeRequest
{
    // ---------------------------------------------------------------------------------------------
    // CONSTRUCTOR
    // ---------------------------------------------------------------------------------------------

    /**
     * Creates a new ExternalPresentationCall request.
     *
     * @param requestId     An identifier for the request.
     * @param params        The request parameters.
     * @param requestType   The request type.
     * @param webViewBridge The webViewBridge instance.
     */
    public ExternalPresentationCallRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge webViewBridge)
    {
        super(requestId, params, requestType, webViewBridge);
    }

    // ---------------------------------------------------------------------------------------------
    // METHODS
    // ---------------------------------------------------------------------------------------------

    /**
     * Executes this request.
     *
     * @return The request result.
     */
    @Override
    protected RequestResult executeRequest(Context context) throws JSBridgeException
    {
        String functionName = getRequiredParam("functionName");
        String parameters = getOptionalParam("paraValue");

        CastPresentationController externalPresentationHandler = getBridge().getPresentation();

        if (externalPresentationHandler != null && externalPresentationHandler.isActivated())
        {
            String jsCall = BridgeUtils.formatJsCall(functionName, parameters);
            externalPresentationHandler.sendJsMessage(jsCall);
        }
        else
        {
            boolean mode = externalPresentationHandler != null ? externalPresentationHandler.isActivated() : false;
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedValue,
                    "mode: " + mode + ", externalPresentationHandler: " + externalPresentationHandler);
        }

        return successResult();
    }
}
