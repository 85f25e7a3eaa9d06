/*
 * Non-cancelable error dialog with its title taken from a resource, its message given by id or as
 * text, and a single OK button handled by the dialog itself.
 */
package com.quanovo.btcoffice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class ErrorDialog extends AlertDialog implements DialogInterface.OnClickListener {
	public ErrorDialog(Context app, int msgId) { 
		super(app);
		
		setTitle(app.getString(R.string.error_dialog_title));
		setMessage(app.getString(msgId));
		setCancelable(false);
		setButton(DialogInterface.BUTTON_POSITIVE, app.getString(android.R.string.ok), this);
	}

	public ErrorDialog(Context app, String message) { 
		super(app);
		
		setTitle(app.getString(R.string.error_dialog_title));
		setMessage(message);
		setCancelable(false);
		setButton(DialogInterface.BUTTON_POSITIVE, app.getString(android.R.string.ok), this);
	}

	/**
	 * Does nothing, so OK only closes the dialog; subclasses override it to act when the button is
	 * pressed.
	 */
	public void onClick(DialogInterface dialog, int id) {	
	}
};
