/*
 * Asks the user for one line or block of text through a dialog holding a single EditText. The
 * default text, maximum length, multi-line input and secret masking all come from the event. The
 * outcome is reported through request.notifyString: OK sends the typed text, cancel sends
 * REJECTED, and a failed init sends ERROR. The host is told a dialog is visible at construction,
 * and each of the three outcome listeners tells it the dialog is gone.
 */
package com.quanovo.btcoffice;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestResultType;
import com.renvaren.tgv.lib.request.TGVRequestString;

public class RequestStringDialog
{	
	InputMethodManager imm;
	AlertDialogWrapper alert;
    /**
     * Kept so show() and the listeners can reach getInputFlag and notifyDialogVisible.
     */
    TGVBase tgvBase;
	
	public RequestStringDialog(final Viewer tgvBase, final TGVRequest request, final TGVRequestString event)
	{	
	    this.tgvBase = tgvBase;
	    
		alert = new AlertDialogWrapper();
	    if (!alert.init(tgvBase))
	    {
	    	event.setResult(TGVRequestResultType.ERROR);
	        request.notifyString(event);
	    }
	    else
	    {
			// Set only after a successful init, so show() uses a null imm to detect the failure
			// case.
			imm = (InputMethodManager) tgvBase.getSystemService(Context.INPUT_METHOD_SERVICE);
			
			alert.setTitle(event.getCaption());
			alert.showMessage(false);
			
			final EditText input = new EditText(tgvBase);
			input.getBackground().setColorFilter(tgvBase.getCompanyTint(), PorterDuff.Mode.SRC_ATOP);
	        input.invalidate();
			
			if (event.getDefaultString() != null)
				input.setText(event.getDefaultString());
			
			if (event.getMaxChar() != 0)
			{
				InputFilter[] FilterArray = new InputFilter[1];
				FilterArray[0] = new InputFilter.LengthFilter(event.getMaxChar());
				input.setFilters(FilterArray);	
			}
				
	            int inputType;
	            if (event.getMultiline())
	                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	            else
	                inputType = InputType.TYPE_CLASS_TEXT;
	            
	            // The password variation is OR'd onto the text class so the keyboard treats the
	            // field as secret.
	            if (event.getSecret())
	                inputType = inputType | InputType.TYPE_TEXT_VARIATION_PASSWORD;
	            
	            input.setInputType(inputType);
	            
			input.selectAll();

			if(event.getSecret())
			{
				// Masks the characters shown in the field.
				input.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
			
			// Visibility is reported here in the constructor, before show() is called.
			this.tgvBase.notifyDialogVisible(true);
			  
			alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							event.setResult(TGVRequestResultType.REJECTED);
							request.notifyString(event);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							RequestStringDialog.this.tgvBase.notifyDialogVisible(false);
						}
					});
			alert.setView(input);
			alert.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

							String theString = input.getText().toString();
							event.setResponse(theString);
							request.notifyString(event);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							RequestStringDialog.this.tgvBase.notifyDialogVisible(false);
						}
					});
			alert.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							event.setResult(TGVRequestResultType.REJECTED);
							request.notifyString(event);
							imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
							RequestStringDialog.this.tgvBase.notifyDialogVisible(false);
						}
					});

			alert.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {

					if (keyCode == KeyEvent.KEYCODE_SEARCH) {

						// ignore the search
						return true;
					}

					return false;
				}
			});
	    }
	}
	
	public void show ()
	{		
		if (imm == null)
			return;
		// Unlike the cell editor, this toggles the keyboard whatever the screen orientation.
		imm.toggleSoftInput(tgvBase.getInputFlag(), 0);
		alert.show().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
	}
}
