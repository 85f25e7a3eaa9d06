package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public abstract class FormRequest extends JsBridgeRequest {
	private final File baseDir;
	private File formDir;
	private String formId;
	
	protected FormRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge webViewBridge) {
		super(callbackId, paramsMap, requestType, webViewBridge);
		
		// The base dir is fixed when the request is built, not when it runs.
		this.baseDir = FileUtils.getDraftFormsDir();
	}

	
	@Override
	protected RequestResult executeRequest(Context context) throws JSBridgeException {
		this.formId = getRequiredParam("formId");
		
		this.formDir = new File(this.baseDir, this.formId);
		
		// The id is also checked against the pending upload dir, since getFormTempDir builds its
		// path from the same formId.
		if (!isInside(this.baseDir, this.formDir)
				|| !isInside(FileUtils.getPendingUploadDir(), new File(FileUtils.getPendingUploadDir(), this.formId))) {
			throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorInvalidParameter, "formId: " + this.formId);
		}
		
		return successResult();
	}
	
	/**
	 * Canonical paths resolve ".." and symlinks before the compare. The trailing separator stops a
	 * sibling such as "forms2" from matching base "forms". It also rejects the base itself, e.g.
	 * formId ".". A path that cannot be resolved counts as outside.
	 */
	private static boolean isInside(File base, File child) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath += File.separator;
			}
			return child.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	
	
	/**
	 * This is null until executeRequest has run.
	 */
	String getFormId() {
		return this.formId;
	}
	
	
	File getFormDir() {
		return this.formDir;
	}
	
	File getFormTempDir() {
		return new File(FileUtils.getPendingUploadDir(), this.formId);
	}
	
	File getFormDataFile() {
		return new File(formDir, "formData.json");
	}
}
