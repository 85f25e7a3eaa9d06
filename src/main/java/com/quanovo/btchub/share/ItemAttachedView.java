/*
 * A list row view that inflates view_attacheditem into itself and hands its icon, remove button
 * and check box to callers. A tap anywhere on the row is passed to the check box while the check
 * box is visible.
 */
package com.quanovo.btchub.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class ItemAttachedView extends LinearLayout {

    private ImageView iconView;
    private TextView titleView;
    private ImageButton removeButton;
    private CheckBox checkBox;

    public ItemAttachedView(Context context) {
        this(context, null);
    }

    public ItemAttachedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.inflaterFor(context).inflate(R.layout.view_attacheditem, this);
        iconView = (ImageView) findViewById(R.id.imageView_icon);
        titleView = (TextView) findViewById(R.id.textView_title);
        removeButton = (ImageButton) findViewById(R.id.imageView_remove_selfile_button);
        checkBox = (CheckBox) findViewById(R.id.checkBox);
        // The row click calls performClick on the check box, so it toggles the box and fires the
        // box's own listeners. While the box is hidden, a tap on the row does nothing.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(checkBox.getVisibility() == View.VISIBLE) { checkBox.performClick(); }
            }
        });
    }

    /**
     * These getters return the inner views so that the owner can attach listeners and set images.
     */
    public ImageButton getRemoveImageButton() {return this.removeButton;}

    public CheckBox getCheckBox() {
        return checkBox;
    }

    public ImageView getIconIV() {return this.iconView;}

    public void setDescription(String description) {
        titleView.setText(description);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
    }
}
