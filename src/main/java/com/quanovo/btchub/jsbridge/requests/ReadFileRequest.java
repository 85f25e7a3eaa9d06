/*
 * Returns the text of a downloaded hub file to JavaScript as a String result, looked up by the
 * integer "fileId" parameter. The extension is checked against the text formats before the
 * download state. A non-text file is therefore rejected as an unsupported extension even when it
 * is not downloaded.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.json.BridgeUtils;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.io.IOException;
import java.util.Map;

public class ReadFileRequest extends JsBridgeRequest {

    public ReadFileRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge bridge) {
        super(requestId, params, requestType, bridge);
    }

    /**
     * Executes this request.
     * @return The request result.
     */
    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {
        final int fileId = getIntParam("fileId");
        final HubFile file = getFileById(fileId);
        if (BridgeUtils.isTextFormat(file.getExtension())) {
            if (file.isDownloaded()) {
                // Initialised to null so it is definitely assigned if the read fails and the catch
                // block returns normally.
                String fileText = null;
                try {
                    // Reads from the file's absolute path on the device.
                    fileText = FileUtils.readFileText(file.getAbsolutePath());
                } catch (IOException e) {
                    ErrorManager.reportAndThrow("ReadFile", e);
                }
                return new RequestResult(String.class, fileText);
            } else {
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorFileNotDownloaded, "File " + file.getNameWithoutExtension() + " not yet downloaded.");
            }
        } else {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedFileExtension, file.getExtension());
        }
    }
}
