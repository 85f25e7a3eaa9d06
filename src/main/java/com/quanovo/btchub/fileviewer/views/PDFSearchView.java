/*
 * Search bar that inflates a layout with a text field and previous and next buttons. Each action
 * hides the keyboard and passes the current text to the SearchCallback set through
 * setCallbackListener. As a tint listener, it re-tints all three widgets whenever onTintChanged
 * runs, and once at construction.
 */
package com.quanovo.btchub.fileviewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class PDFSearchView extends LinearLayout implements TintChangeListener{

    public interface SearchCallback {
        public void onSearchPrevious(String searchText);

        public void onSearchNext(String searchText);
    }


    private final EditText searchField;
    private SearchCallback callbackListener;
    private ImageButton prevButton;
    private ImageButton nextButton;

    public PDFSearchView(Context context) {
        // All setup happens in the two-argument constructor.
        this(context, null);
    }

    @Override
    public void onTintChanged() {
        ColorTinter colorTinter = ColorTinter.getInstance();

        colorTinter.tintEditText(searchField);
        colorTinter.tintImageButton(prevButton);
        colorTinter.tintImageButton(nextButton);
    }

    public PDFSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = ViewUtils.inflaterFor(context);
        inflater.inflate(R.layout.search_view, this, true);

        searchField = findViewById(R.id.editText_search);
        // The keyboard's search key acts like the next button. Other editor actions return false
        // and keep their default handling.
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ViewUtils.hideKeyboard(searchField);
                    callbackListener.onSearchNext(getSearchTerm());
                    return true;
                }
                return false;
            }
        });
        prevButton = findViewById(R.id.btn_search_prev);
        nextButton = findViewById(R.id.btn_search_next);

        prevButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored until a callback has been set.
                if (callbackListener != null) {
                    ViewUtils.hideKeyboard(searchField);
                    callbackListener.onSearchPrevious(getSearchTerm());
                }
            }
        });

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callbackListener != null) {
                    ViewUtils.hideKeyboard(searchField);
                    callbackListener.onSearchNext(getSearchTerm());
                }
            }
        });

        // Applies the current tint once so the initial colours match.
        onTintChanged();
    }

    public void setCallbackListener(SearchCallback callbackListener) {
        this.callbackListener = callbackListener;
    }

    /**
     * Returns null only when searchField is null. Otherwise the text can be empty.
     */
    private String getSearchTerm() {
        String term = null;
        if (searchField != null) {
            term = searchField.getText().toString();
        }
        return term;
    }
}
