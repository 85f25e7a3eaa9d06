/*
 * Drives a ChooserDialog built by class name through reflection, wrapping the single given Intent
 * in a list for its constructor. A caller's IActivityStarter is bridged to the dialog's
 * IntentStarter interface through a dynamic proxy, so the dialog can hand back the chosen intent
 * and request code without this package naming that type. Every reflective call catches and logs
 * its own failure, so calling a method before a successful init only writes a log line.
 */
package com.quanovo.btcoffice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ChooserDialogWrapper {
    private static final String TAG = "ChooserDialogWrapper";
	private Object obj = null;
	private IActivityStarter activityStarter = null;
	
	public ChooserDialogWrapper() {
	}
	
	public boolean init(Context app, Intent intent, int requestCode) {
		List<Intent> intents = new ArrayList<Intent>();
		intents.add(intent);
		
		Class<?> chooserDialogClass;
		try {
			chooserDialogClass = Class.forName("com.quanovo.btchub.common.dialogs.ChooserDialog");
		} catch(Exception e) {
			Log.d(TAG, "init (class): " + e);
			return false;
		}

		try {
			// Needs a public constructor taking a Context, a List and a primitive int; the
			// requestCode is boxed for the call and unboxed by reflection.
			Constructor<?> chooserDialogConstr = chooserDialogClass.getConstructor(new Class[] { Context.class, List.class, Integer.TYPE });
			obj = chooserDialogConstr.newInstance(new Object[] { app, intents, requestCode });
			return true;
		} catch(Exception e) {
			Log.d(TAG, "init (constructor): " + e);
			return false;
		}
	}	
	
	public void setOnCancelListener(final DialogInterface.OnCancelListener listener) {
		try {
			Method method = obj.getClass().getMethod("setOnCancelDialogListener", new Class[] { DialogInterface.OnCancelListener.class });
			method.invoke(obj, listener);
		} catch(Exception e) {
			Log.d(TAG, "setOnCancelListener: " + e);
		}
	}
	
	/**
	 * Takes an Object because the IntentStarter type is known only at run time.
	 */
	private void setOnItemClickListenerInternal(Object startListener) {
		try {
			Class<?> listenerClass = Class.forName("com.quanovo.btchub.common.dialogs.ChooserDialog$IntentStarter");
			Method method = obj.getClass().getMethod("setOnItemClickListener", new Class[] { listenerClass });
			method.invoke(obj, startListener);
		} catch(Exception e) {
			Log.d(TAG, "setOnItemClickListenerInternal: " + e);
		}		
	}
	
	public interface IActivityStarter {
		public void onStart(Intent intent, int requestCode);
	}
	
	public void setOnItemClickListener(IActivityStarter activityStarter) {
		this.activityStarter = activityStarter;
		
		try {
			Class<?> listenerClass = Class.forName("com.quanovo.btchub.common.dialogs.ChooserDialog$IntentStarter");
			InvocationHandler handler = new InvocationHandler() {
		        // Only onStart is forwarded, with its second argument unboxed to an int; every
		        // other method called on the proxy returns null. activityStarter is read at call
		        // time, so the most recent setOnItemClickListener wins.
		        public Object invoke( Object proxy, Method method, Object[] args) {
		        	if(method.getName().equals("onStart")) {
						ChooserDialogWrapper.this.activityStarter.onStart((Intent)args[0], ((Integer)args[1]).intValue());
	        		}
		        	return null;
		        }
			};

			Object startListener = Proxy.newProxyInstance(listenerClass.getClassLoader(),
					new Class[] { listenerClass }, handler);
			setOnItemClickListenerInternal(startListener);
		} catch(Exception e) {
			Log.d(TAG, "setOnItemClickListener: " + e);
		}		
	}	

	public void showOrStart() {
		try {
			Method method = obj.getClass().getMethod("showOrStart");
			method.invoke(obj);
		} catch(Exception e) {
			Log.d(TAG, "showOrStart: " + e);
		}
	}	

	public void showOrStartWithResult() {
		try {
			Method method = obj.getClass().getMethod("showOrStartWithResult");
			method.invoke(obj);
		} catch(Exception e) {
			Log.d(TAG, "showOrStartWithResult: " + e);
		}
	}	
}
