/*
 * An EditText that clears any error shown on it whenever its text changes, so a validation error
 * disappears as soon as the user edits the field.
 */
package com.quanovo.btchub.common.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class EditTextFixed extends EditText {

    /**
     * Holds this same view, for use by the inner watcher.
     */
    EditText editText;

    public EditTextFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public EditTextFixed(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public EditTextFixed(Context context) {
        super(context);
        init();
    }

    private void init() {
        editText = this;
        // ADD ERROR CLEAR WATCHER
        addTextChangedListener(new ErrorClearWatcher());
    }

    class ErrorClearWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every change, including a programmatic setText, so an error set before new
            // text is applied is cleared again.
            editText.setError(null);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
