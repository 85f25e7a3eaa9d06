/*
 * Builds a HubAlertDialog by class name through reflection and forwards dialog calls to it, so
 * this package needs only the AlertDialog type at compile time. init must return true before any
 * other method is called, since they all use alert. The button and showMessage calls are looked up
 * by reflection, and their failures are only logged.
 */
package com.quanovo.btcoffice;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class AlertDialogWrapper {
    private static final String TAG = "AlertDialogWrapper";
	private AlertDialog alert = null;
	
	/**
	 * Returns false when the class is missing, lacks a public Context constructor, fails to
	 * construct or is not a support AlertDialog, and in each of these cases alert stays null.
	 */
	public boolean init(Context app) {
		Class<?> alertDialogClass;
		try {
			alertDialogClass = Class.forName("com.quanovo.btchub.common.dialogs.HubAlertDialog");
		} catch(Exception e) {
			Log.d(TAG, "init (class): " + e);
			return false;
		}
		
		try {
			Constructor<?> alertDialogConstr = alertDialogClass.getConstructor(new Class[] { Context.class });
			Object obj = alertDialogConstr.newInstance(app);
			if (!(obj instanceof AlertDialog)) {
				return false;
			}
			alert = (AlertDialog)obj;
			return true;
		} catch(Exception e) {
			Log.d(TAG, "init (constructor): " + e);
			return false;
		}
	}
	
	public void setView(View view) {
		alert.setView(view);
	}
	
	public void setTitle(CharSequence title) {
		alert.setTitle(title);
	}
	
	public void setMessage(CharSequence message) {
		alert.setMessage(message);
	}
	
	public void setOnKeyListener(DialogInterface.OnKeyListener listener) {
		alert.setOnKeyListener(listener); 
	}
	
	public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
		alert.setOnCancelListener(listener);
	}
	
	public AlertDialog show() {
		alert.show();
		return alert;
	}
	
	public void dismiss() {
		alert.dismiss();
	}
	
	public void setPositiveButton(int textId, final DialogInterface.OnClickListener listener) {		
		try {
			// getDeclaredMethod finds only methods declared on the runtime class itself, not
			// inherited ones. HubAlertDialog must therefore declare setPositiveButton(int,
			// OnClickListener), or no button is added and only a debug log line is written.
			Method method = alert.getClass().getDeclaredMethod("setPositiveButton", new Class[] { Integer.TYPE, DialogInterface.OnClickListener.class });
			method.invoke(alert, textId, listener);
		} catch(Exception e) {
			Log.d(TAG, "setPositiveButton: " + e);
		}
	}
	
	public void setNegativeButton(int textId, final DialogInterface.OnClickListener listener) {
		try {
			Method method = alert.getClass().getDeclaredMethod("setNegativeButton", new Class[] { Integer.TYPE, DialogInterface.OnClickListener.class });
			method.invoke(alert, textId, listener);
		} catch(Exception e) {
			Log.d(TAG, "setNegativeButton: " + e);
		}
	}
	

	public void showMessage(boolean show) {

		try {
			Method method = alert.getClass().getDeclaredMethod("showMessage", new Class[] { Boolean.TYPE });
			method.invoke(alert, show);
		} catch(Exception e) {
			Log.d(TAG, "showMessage: " + e);
		}


	}

}
