/*
 * A list row with an icon, a title, a body and a date, inflated with the app theme. The title
 * turns bold for new items, and the date can be removed from the layout.
 */
package com.quanovo.btchub.common.views;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class LightBodyItemView extends RelativeLayout{

    ImageView iconView;
    TextView titleView, bodyView, dateView;

    public LightBodyItemView(Context context) {
        super(context);
        LayoutInflater inflater = ViewUtils.inflaterFor(context);
        // The two-argument inflate attaches the layout to this view, so the lookups below find its
        // children.
        inflater.inflate(R.layout.list_item_light_body, this);

        iconView = (ImageView) findViewById(R.id.imageView_icon);
        titleView = (TextView) findViewById(R.id.textView_title);
        bodyView = (TextView) findViewById(R.id.textView_body);
        dateView = (TextView) findViewById(R.id.textView_date);
    }

    /**
     * Returns the same view as getIconView.
     */
    public ImageView getPhotoIV() {
        return iconView;
    }

    public void setData(String title, String body, String date) {
        titleView.setText(title);
        dateView.setText(date);
        bodyView.setText(body);
    }

    public void setIsNewState(boolean isNew) {
        // A null typeface keeps the default family and changes only the weight.
        titleView.setTypeface(null, isNew ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void setDateVisible(boolean visible) {
        // GONE removes the date from the layout instead of leaving a blank space.
        dateView.setVisibility(visible ? VISIBLE : GONE);
    }

    public TextView getTitleTV() {
        return titleView;
    }

    public TextView getBodyTV() {
        return bodyView;
    }

    public ImageView getIconView() {
        return iconView;
    }
}
