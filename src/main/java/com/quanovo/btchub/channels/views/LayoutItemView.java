/*
 * A centered text item with the layout's picture above its name, swapping to the selected picture
 * when chosen.
 */
package com.quanovo.btchub.channels.views;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Layouts.HubLayout;

/**
 * One entry of the layouts popup: the layout's picture (selected or not) above its name.
 */
public class LayoutItemView extends TextView {

    public HubLayout layout;

    public LayoutItemView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // One tiny dimension sets both the padding and the gap between picture and name.
        int padding = getResources().getDimensionPixelSize(R.dimen.tiny);
        setPadding(padding, padding, padding, padding);
        setCompoundDrawablePadding(padding);
    }

    public void setLayout(HubLayout layout, boolean selected) {
        this.layout = layout;
        setText(layout.nameResId);
        setCompoundDrawablesWithIntrinsicBounds(0, selected ? layout.imageSelResId : layout.imageResId, 0, 0);
        // Updates the view's selected state along with the picture.
        setSelected(selected);
    }
}
