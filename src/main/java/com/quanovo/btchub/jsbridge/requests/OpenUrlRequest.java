/*
 * Opens a URL sent from JavaScript either as a local file or in the in-app web viewer. The choice
 * depends on the MIME type guessed from the URL's extension and on whether the URL starts with
 * http.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;
import android.net.Uri;

import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.Map;

public class OpenUrlRequest extends JsBridgeRequest {

    public OpenUrlRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge bridge) {
        super(requestId, params, requestType, bridge);
    }

    /**
     * Executes this request.
     * @return The request result.
     */
    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {
        // URLDecoder.decode turns "%2Fdocs%2Fa.pdf" into "/docs/a.pdf". A malformed escape such as
        // "%zz" raises IllegalArgumentException, which is caught below.
        try {
            // fetch the url and decode from JS format
            final String url = URLDecoder.decode(getRequiredParam("url"),"UTF-8");

            // determine if it is a file or web-url and open appropriately.
            String mime = FileTypes.getMimeTypeFromPath(url);
            if (FileTypes.isKnownExtensionFromMime(mime) && !url.toLowerCase(Locale.US).startsWith("http")) {
                Uri uri = Uri.parse(url);
                FileOpener.forFile(new File(uri.getPath())).open(context);
            } else {
                WebActivity.open(context, url, 5, null);
            }
        } catch (UnsupportedEncodingException e){
            ErrorManager.reportAndThrow("UTF-8 not supported", e);
        } catch (IllegalArgumentException e) {
            // The error echoes the raw, undecoded parameter.
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidRequest, "Invalid url " + getRequiredParam("url"));
        }
        return successResult();
    }
}
