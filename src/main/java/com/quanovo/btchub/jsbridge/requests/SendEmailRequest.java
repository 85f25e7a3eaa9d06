/*
 * Asks Android to start an activity that sends an email built from optional recipient, subject and
 * body parameters, and reports success to the page after the start call.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

public class SendEmailRequest extends JsBridgeRequest {

    public SendEmailRequest(String requestUrl, Map<String, String> parameters, RequestType requestType, WebViewBridge bridge) {
        super(requestUrl, parameters, requestType, bridge);
    }

    @Override
    public RequestResult executeRequest(final Context context) throws JSBridgeException {
        final String emailRecipients = getOptionalParam("emailRecipients");
        final String emailContent = getOptionalParam("emailContent");
        final String emailSubject = getOptionalParam("emailSubject");
        final Intent email = new Intent(Intent.ACTION_SEND);
        email.setType("message/rfc822");
        if (emailRecipients != null) {
            // Recipients are split on commas without trimming, so "a,b" becomes two entries and
            // "a, b" keeps the leading space in the second.
            email.putExtra(Intent.EXTRA_EMAIL, emailRecipients.split(","));
        }
        // Subject and text extras are added even when null, which is the case when the page
        // omitted them.
        email.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        email.putExtra(Intent.EXTRA_TEXT, emailContent);
        try {
            context.startActivity(email);
        } catch (ActivityNotFoundException e) {
            // When no app can handle the intent, the failure is handed to
            // ErrorManager.reportAndThrow.
            ErrorManager.reportAndThrow("Could not send email.", e);
        }
        return successResult();
    }
}
