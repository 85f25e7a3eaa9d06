/*
 * Checked sync failure that wraps a cause, optionally with a message holding the string form of
 * the related API response.
 */
package com.quanovo.btchub.sync;

import com.quanovo.btchub.api2.ApiResponse2;

public class SyncException extends Exception {
	private static final long serialVersionUID = -7178554477967115420L;

	public SyncException(Throwable throwable) {
		super(throwable);
	}

	public SyncException(Throwable throwable, ApiResponse2 apiResponse2) {
		super("Response: " + apiResponse2, throwable);
	}

}
