/*
 * A compose row with a text field, a send button and a progress indicator, inflated with the app
 * theme. The hint comes from the first attribute of a shared styleable. setSending swaps the
 * button for the progress bar and locks the field while a send runs, and the other methods hand
 * text, watchers, listeners and tags through to the child views.
 */
package com.quanovo.btchub.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.quanovo.shared.res.SharedResources;
import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class WriteStuffView extends LinearLayout implements TintChangeListener {

    private EditText stuffEditText;
    private ImageButton sendButton;
    private ProgressBar sendProgress;

    public WriteStuffView(Context context, AttributeSet attrs){
        super(context, attrs);
        LayoutInflater inflater = ViewUtils.inflaterFor(context);
        inflater.inflate(R.layout.view_write_stuff, this);

        // Index 0 of this styleable is read as the hint; getString returns null when it is not
        // set, leaving no hint.
        TypedArray a = context.obtainStyledAttributes(attrs, SharedResources.Styleable.view_write_stuff);

        String hint = a.getString(0);

        stuffEditText = (EditText) findViewById(R.id.editText_stuff_body);
        stuffEditText.setHint(hint);
        sendButton = (ImageButton) findViewById(R.id.button_send_stuff);
        sendProgress = (ProgressBar) findViewById(R.id.progressBar_send_stuff);
        // Recycled after its only read, so the TypedArray is never used again.
        a.recycle();
    }

    @Override
    public void onTintChanged() {
        // Retints the field and the button when the tint changes.
        ColorTinter tinter = ColorTinter.getInstance();
        tinter.tintEditText(stuffEditText);
        tinter.tintImageButton(sendButton);
    }

    public void clearText() {
        stuffEditText.setText("");
    }

    public void setSending(boolean sending) {
        // Disables input while sending so the text cannot change mid-send.
        stuffEditText.setEnabled(!sending);
        sendButton.setVisibility(sending ? View.GONE : View.VISIBLE);
        sendProgress.setVisibility(sending ? View.VISIBLE : View.GONE);
    }

    public String getStuffBodyText() {
        return stuffEditText.getText().toString();
    }

    public void setStuffBodyText(String text) {
        stuffEditText.setText(text);
    }

    public void addTextWatcher(TextWatcher textWatcher) {
        stuffEditText.addTextChangedListener(textWatcher);
    }

    public void setButtonListener(OnClickListener listener) {
        sendButton.setOnClickListener(listener);
    }

    public void setButtonTag(Object tag) {
        sendButton.setTag(tag);
    }

    public void setButtonTag(int tagId, Object obj) {
        sendButton.setTag(tagId, obj);
    }

    public boolean requestInputFocus() {
        boolean focusRequested = stuffEditText.requestFocus();
        if (focusRequested) {
            // The keyboard is requested only when the field actually gained focus; the focus
            // result is returned either way.
            InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(stuffEditText, InputMethodManager.SHOW_IMPLICIT);
        }
        return focusRequested;
    }

}
