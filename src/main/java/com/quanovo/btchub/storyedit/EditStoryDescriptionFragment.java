/*
 * Edits a story's description, quick link and quick-link fallback, keeping them in plain fields
 * that the EditStoryActivity.StoryEditCallback methods write back to a Story and validate. In edit
 * mode, an existing HTML message is first shown read-only in a WebView. The user must confirm a
 * dialog before the plain EditText takes over, and until then the loaded HTML is kept untouched.
 * The story type decides which fields are visible. While the fragment is started, a global layout
 * listener and the fields' focus listener hide or show the activity's relativeLayout_editstory
 * view as the fragment's height changes.
 */
package com.quanovo.btchub.storyedit;

import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.OnTintChangedListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.views.EditTextFixed;
import com.quanovo.btchub.story.StoryOpener;

public class EditStoryDescriptionFragment extends Fragment implements View.OnFocusChangeListener, ViewTreeObserver.OnGlobalLayoutListener, OnTintChangedListener, EditStoryActivity.StoryEditCallback {

    private Story.Type storyType;
    private boolean editMode;
    private String mMessage;
    private String quicklink;
    private String quicklinkFallback;
    /**
     * True once the EditText holds the message for editing; while it is false in edit mode,
     * syncFieldsToMessage keeps mMessage as loaded, so HTML shown only in the WebView is not
     * rewritten.
     */
    private boolean messageReady;
    /**
     * Set when updateEditorVisibility changes the view's visibility (or hides it while it was not
     * GONE); the next pass that finds it set clears it and leaves the visibility as is.
     */
    private boolean toolbarHidden;
    /**
     * Root height at the previous layout pass, compared with the new height to tell shrinking from
     * growing.
     */
    private int lastHeight;

    private boolean hasFocus;
    private RelativeLayout descriptionLayout;

    private EditText messageField;
    private WebView webView;
    private ImageButton editButton;
    private EditTextFixed quicklinkField;
    private EditText fallbackField;

    /**
     * Values go into fields rather than arguments, so after recreation they come only from
     * onSaveInstanceState; story must be non-null.
     */
    public static EditStoryDescriptionFragment newInstance(Story.Type type, Story story, boolean editMode) {
        EditStoryDescriptionFragment f = new EditStoryDescriptionFragment();
        f.storyType = type;
        f.editMode = editMode;
        f.mMessage = story.getMessage();
        f.quicklink = story.getQuicklink();
        f.quicklinkFallback = story.getQuicklinkFallback();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null on first creation, when newInstance has already set the fields.
        if(savedInstanceState != null) {
            storyType = (Story.Type) savedInstanceState.getSerializable("type");
            editMode = savedInstanceState.getBoolean("edit_mode");
            mMessage = savedInstanceState.getString("message");
            quicklink = savedInstanceState.getString("quicklink");
            quicklinkFallback = savedInstanceState.getString("quicklink_fallback");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // descriptionLayout is null until onCreateView binds the views; without views, the fields
        // already hold the latest values.
        if(descriptionLayout != null) {
            syncFieldsToMessage();
        }
        savedInstanceState.putSerializable("type", storyType);
        savedInstanceState.putBoolean("edit_mode", editMode);
        savedInstanceState.putString("message", mMessage);
        savedInstanceState.putString("quicklink", quicklink);
        savedInstanceState.putString("quicklink_fallback", quicklinkFallback);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onTintChanged() {
        ColorTinter ct = ColorTinter.getInstance();
        ct.tintEditText(messageField);
        ct.tintImageButton(editButton);
        ct.tintEditText(quicklinkField);
        ct.tintEditText(fallbackField);
    }

    @Override
    public void onStart() {
        super.onStart();

        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);

        View v = getView();
        if(v != null) {
            // Attached to the root view's tree on each start and detached in onStop, so height
            // tracking runs only while started.
            ViewTreeObserver vto = v.getViewTreeObserver();
            if (vto != null) {
                vto.addOnGlobalLayoutListener(this);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        View v = getView();
        if(v != null) {
            ViewTreeObserver vto = v.getViewTreeObserver();
            if (vto != null) {
                // removeOnGlobalLayoutListener exists from API 16; older releases only have the
                // removeGlobalOnLayoutListener spelling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    vto.removeOnGlobalLayoutListener(this);
                } else {
                    vto.removeGlobalOnLayoutListener(this);
                }
            }
        }
    }

    /**
     * Looks up relativeLayout_editstory in the activity's window and picks its visibility from the
     * fragment's height change since the last pass. When none of the fields has focus, the view is
     * forced VISIBLE.
     */
    private void updateEditorVisibility() {
        View decor = getActivity().getWindow().getDecorView().findViewById(R.id.relativeLayout_editstory);
        View v = getView();

        int visibility = decor.getVisibility();
        int newVisibility = View.VISIBLE;

        if(v != null) {
            int height = v.getHeight();
            // Example with line height 50 and the view VISIBLE: the height falls from 800 to 500,
            // so the else branch sets toolbarHidden and hides the view. The next pass grows to
            // 560, so the flag is cleared and the visibility kept. A later rise to 900 exceeds 10
            // × 50 with the view GONE, so the flag is set again and the view shown.
            if(hasFocus) {
                if (height > lastHeight) {
                    if (toolbarHidden) {
                        toolbarHidden = false;
                        newVisibility = visibility;
                    } else if (height > messageField.getLineHeight() * 10) {
                        if (visibility != View.VISIBLE) {
                            toolbarHidden = true;
                        }
                    } else {
                        newVisibility = visibility;
                    }
                } else {
                    // An unchanged height also lands here, so an equal pass with the flag clear
                    // hides the view as well.
                    if (toolbarHidden) {
                        toolbarHidden = false;
                        newVisibility = visibility;
                    } else {
                        if(visibility != View.GONE)
                            toolbarHidden = true;
                        newVisibility = View.GONE;
                    }
                }
            }
            // Recorded on every pass, focused or not, so the next comparison starts from the
            // current height.
            lastHeight = height;

            // Only a different value is applied.
            if(visibility != newVisibility)
                decor.setVisibility(newVisibility);
        }
    }

    @Override
    public void onGlobalLayout() {
        updateEditorVisibility();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.frag_editstory_description, container, false);
        bindViews(v);

        // The WebView path is used only when editing a story that already has a message; it
        // renders the stored HTML while the EditText stays hidden.
        if (editMode && !StoryOpener.isEmpty(mMessage)) {
            webView.loadDataWithBaseURL(null, mMessage, "text/html", "utf-8", null);
            descriptionLayout.setVisibility(View.VISIBLE);
            messageField.setVisibility(View.GONE);

            //allow editing in webview mode
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    confirmRichTextEdit();

                }
            });

        } else {
            // New stories, and stories with an empty message, edit directly in the EditText, so
            // the message counts as ready at once.
            descriptionLayout.setVisibility(View.GONE);
            if(StoryOpener.isEmpty(mMessage))
                messageField.setText("");
            else
                messageField.setText(Html.fromHtml(mMessage));
            messageReady = true;
        }

        // Quick links replace the message box with the link and fallback fields, and quick files
        // show no message box.
        if (storyType == Story.Type.QUICK_LINK) {
            quicklinkField.setVisibility(View.VISIBLE);
            fallbackField.setVisibility(View.VISIBLE);
            messageField.setVisibility(View.GONE);
        } else if (storyType == Story.Type.QUICK_FILE) {
            messageField.setVisibility(View.GONE);
        }

        // The EditText is filled even in WebView mode, so after switching editors it already holds
        // the message converted by Html.fromHtml.
        if(mMessage != null)
            messageField.setText(Html.fromHtml(mMessage));
        if(quicklink != null)
            quicklinkField.setText(quicklink);
        if(quicklinkFallback != null)
            fallbackField.setText(quicklinkFallback);

        return v;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Holds the state from whichever of the three fields fired last. Losing focus triggers no
        // update here; the next layout pass applies it.
        this.hasFocus = hasFocus;
        if(this.hasFocus) {
            updateEditorVisibility();
        }
    }

    private void bindViews(View v) {
        messageField = (EditText)v.findViewById(R.id.editText_message);
        webView = (WebView)v.findViewById(R.id.webView);
        descriptionLayout = (RelativeLayout)v.findViewById(R.id.layout_description);
        editButton = (ImageButton)v.findViewById(R.id.imageView_edit_description);
        quicklinkField = (EditTextFixed)v.findViewById(R.id.editText_quicklink);
        fallbackField = (EditText)v.findViewById(R.id.editText_fallback);
        messageField.setOnFocusChangeListener(this);
        quicklinkField.setOnFocusChangeListener(this);
        fallbackField.setOnFocusChangeListener(this);
    }

    /**
     * Shows an OK/Cancel dialog with the rich-text warning string. Only OK switches to the plain
     * editor and focuses it; Cancel does nothing.
     */
    private void confirmRichTextEdit() {
        AlertDialogs.messageResDialog(getActivity(),
                getResources().getString(R.string.message_editing_description_will_lose_rich_text),
                R.string.ok, new Runnable() {
                    @Override
                    public void run() {
                        switchToPlainEditor();
                        messageField.requestFocus();
                    }
                }, R.string.cancel, new Runnable() { @Override
                public void run() {  } }
        ).show();
    }

    private void switchToPlainEditor() {
        descriptionLayout.setVisibility(View.GONE);
        messageField.setVisibility(View.VISIBLE);
        // From here on, syncFieldsToMessage rebuilds mMessage from the EditText with Html.toHtml.
        messageReady = true;
    }

    @Override
    public boolean canDiscard() {
        boolean valid = true;

        // The old error is cleared first, so a link that is now valid shows no stale message.
        quicklinkField.setError(null);

        String url = quicklinkField.getText().toString();
        // Only quick links require the URL; on failure the field shows the required-field error
        // and takes focus, and false is returned.
        if(storyType == Story.Type.QUICK_LINK && DateTextFormatter.isEmpty(url)){
            valid = false;
            quicklinkField.setError(getString(R.string.this_field_is_required));
            quicklinkField.requestFocus();
        }

        return valid;
    }

    //save the field values back to s
    @Override
    public void onStoryChanged(Story s) {
        // Fields are synced only once views exist; before that, the values from newInstance or
        // saved state are written as they are.
        if(descriptionLayout != null) {
            syncFieldsToMessage();
        }
        s.setMessage(mMessage);
        s.setQuicklink(quicklink);
        s.setQuicklinkFallback(quicklinkFallback);
    }

    @Override
    public boolean isStoryChanged(Story old, Story cur) {
        // Reports no change for any pair of stories.
        return false;
    }

    private void syncFieldsToMessage() {
        // Equivalent to !editMode || messageReady: in edit mode the message stays the loaded HTML
        // until the plain editor is in use.
        if((editMode && messageReady) || !editMode) {
            mMessage = Html.toHtml(messageField.getText());
        }
        // Concatenating with "" turns the Editable into a String.
        quicklink = "" + quicklinkField.getText();
        quicklinkFallback = "" + fallbackField.getText();
    }
}
