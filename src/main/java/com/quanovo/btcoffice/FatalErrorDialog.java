/*
 * Error dialog whose OK button finishes the Activity it was created with. The Context passed in
 * must be an Activity, or the cast in onClick fails.
 */
package com.quanovo.btcoffice;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class FatalErrorDialog extends ErrorDialog implements DialogInterface.OnClickListener {
	
	private Context app;

	public FatalErrorDialog(Context app, int msgId) { 
		super(app, msgId);
		this.app = app;
	}
	
	public FatalErrorDialog(Context app, String message) { 
		super(app, message);
		this.app = app;
	}
	
	public void onClick(DialogInterface dialog, int id) {	
		((Activity)app).finish();
	}
}
