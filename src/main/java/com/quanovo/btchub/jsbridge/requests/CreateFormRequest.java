package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.io.File;
import java.util.Map;

/** 
 * CreateFormRequest body:
 * {
 * 	formId
 * }
 * 
 * If ExternalForm dir already exists, return an error
 * 
 * If successful, ExternalForm dir is created on the device
 * 	(folder name = formId)
 * 	
 */
public class CreateFormRequest extends FormRequest {
	
	protected CreateFormRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge webViewBridge) {
		super(callbackId, paramsMap, requestType, webViewBridge);
	}

	@Override
	protected RequestResult executeRequest(Context context) throws JSBridgeException {
		// This must run first because it reads formId, sets formDir and rejects ids that leave the
		// form directories. getFormDir is unset before it.
		super.executeRequest(context);
		
		final File formDir = getFormDir();
		
		// An existing directory for this formId is reported as an error and is not reused.
		if (formDir.exists()) {
			throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorFormAlreadyCreated, getFormId());
		}
		
		formDir.mkdirs();
		
		return successResult();
	}
}
