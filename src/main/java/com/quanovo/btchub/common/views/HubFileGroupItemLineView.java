/*
 * A list-row form of the file item that inflates its own layout and adds date and size text. The
 * parent's progress handling is extended so date and size give way to the progress bar, and a
 * size-visibility flag stops that handling from showing a size the caller has hidden.
 */
package com.quanovo.btchub.common.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class HubFileGroupItemLineView extends HubFileGroupItemIconView {

    private TextView dateView;
    private TextView sizeView;
    /**
     * Hides the parent's protected editedView. Both are looked up by the same id, and this one
     * serves the overridden setEdited.
     */
    private TextView editedView;
    /**
     * Remembers setFileSizeVisibility, so that progress changes only toggle the size when it is
     * meant to be shown.
     */
    boolean showFileSize = true;

    public HubFileGroupItemLineView(Context context) {
        // The protected parent constructor skips inflation and binding, so this layout must be
        // inflated before initViews runs.
        super(context);
        LayoutInflater inflater = ViewUtils.inflaterFor(context);
        inflater.inflate(R.layout.group_item_hubfile_line, this, true);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        dateView = (TextView) findViewById(R.id.textView_date);
        sizeView = (TextView) findViewById(R.id.textView_size);
        editedView = (TextView) findViewById(R.id.textView_edited);
    }

    public void setData(String name, long dateTimestamp, long fileSize, boolean discardNonValidSize) {
        setName(name);
        dateView.setText(DateTextFormatter.formatRelativeDay(dateTimestamp));
        // -1 marks a size that is not known; it and discardNonValidSize both leave the size empty
        // rather than formatting it.
        if (discardNonValidSize || fileSize == -1) {
            sizeView.setText("");
        } else {
            sizeView.setText(ViewUtils.formatSize(fileSize));
        }
    }

    @Override
    protected void setProgressVisibility(boolean visibility) {
        super.setProgressVisibility(visibility);
        // While progress shows, the date is GONE, so the progress bar takes its place.
        dateView.setVisibility(visibility? GONE : VISIBLE);
        if (showFileSize){
            sizeView.setVisibility(visibility? GONE : VISIBLE);
        }
    }

    public void setFileSizeVisibility(boolean isVisible){
        showFileSize = isVisible;
        sizeView.setVisibility(isVisible ? VISIBLE : GONE);
    }

    public void setDate(String s) {
        dateView.setText(s);
    }

    @Override
    public void setEdited(boolean isEdited) {
        // Uses GONE instead of the parent's INVISIBLE, so the row reclaims the marker's space.
        editedView.setVisibility(isEdited? VISIBLE : View.GONE);
    }
}
