/*
 * Finishes a form draft: after the parent FormRequest step, it saves the page's formData, copies
 * the draft directory into the form's temporary directory, deletes the draft and starts a sync.
 * The draft is only deleted after the copy succeeds, so an earlier failure leaves it in place.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.sync.SyncManager;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public class SubmitFormRequest extends FormRequest {

    public SubmitFormRequest(String requestUrl, Map<String, String> parameters, RequestType requestType, WebViewBridge bridge) {
        super(requestUrl, parameters, requestType, bridge);
    }

    @Override
    public RequestResult executeRequest(final Context context) throws JSBridgeException {
        // The parent step runs first, before any parameter of this request is read.
        super.executeRequest(context);
        final String formData = getRequiredParam("formData");
        File formDir = getFormDir();
        if (!formDir.exists()) {
            // A missing draft directory is reported with the form id before anything is written.
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorFormDraftNotFound, getFormId());
        }
        File formDataFile = getFormDataFile();
        try {
            FileUtils.writeText(formData, formDataFile);
        } catch (IOException e) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorFormFailedToSubmit, e.getMessage());
        }
        final File tmpFormDir = getFormTempDir();
        tmpFormDir.mkdirs();
        try {
            // The copy must succeed before the draft is deleted; on failure the exception is
            // logged to the crash reporter and the page gets a generic application fault with an
            // empty message.
            FileUtils.copyFile(formDir, tmpFormDir);
        } catch (IOException e) {
            Crashlytics.getInstance().core.logException(e);
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorApplicationFaultError, "");
        }
        FileUtils.deleteRecursively(formDir);
        // The sync starts only once the draft's contents sit in the temporary directory.
        SyncManager.startServiceSync(context, false);
        return successResult();
    }
}
