/*
 * Compound row view that inflates its own layout and shows a title from a string resource, a text
 * value and an icon. getValue reads back the shown value, and toString prints the title, value and
 * tag.
 */
package com.quanovo.btchub.people;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class SocialNetView extends LinearLayout
{
    private TextView titleView;
    private ImageView iconView;
    private TextView valueView;

    public SocialNetView(Context context)
    {
        super(context);

        final LayoutInflater inflater = ViewUtils.inflaterFor(context);
        // attachToRoot is true, so the layout's children are added directly to this LinearLayout
        // and bindViews can find them.
        inflater.inflate(R.layout.view_social_net, this, true);
        bindViews();
    }

    private void bindViews()
    {
        titleView = (TextView) findViewById(R.id.textView_title1);
        iconView = (ImageView) findViewById(R.id.imageView);
        valueView = (TextView) findViewById(R.id.textView_title2);
    }

    public ImageView getIconIV()
    {
        return iconView;
    }

    /**
     * titleResId and iconResId are resource ids; value is shown as plain text.
     */
    public void setData(int titleResId, String value, int iconResId)
    {
        titleView.setText(titleResId);
        valueView.setText(value);
        iconView.setImageResource(iconResId);
    }

    public String getValue()
    {
        return valueView.getText().toString();
    }

    @Override
    public String toString()
    {
        // Includes the view's tag, which callers may set to tell rows apart.
        return "Title: " + titleView.getText() + " Value: " + valueView.getText() + " Tag: " + getTag();
    }
}
