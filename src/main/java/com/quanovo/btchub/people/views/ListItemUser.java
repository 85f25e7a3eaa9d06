/*
 * A user row with a photo, full name, coloured badge and optional divider, built by inflating its
 * layout into itself.
 */
package com.quanovo.btchub.people.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class ListItemUser extends LinearLayout {
    private ImageView photoView;
    private TextView nameView;
    private BadgeView badgeView;
    private View dividerView;

    public ListItemUser(Context context, boolean showDivider) {
        super(context);
        ViewUtils.inflaterFor(context).inflate(R.layout.list_item_user, this);
        initViews();

        // Only this constructor sets the divider. The XML constructor leaves it as the layout
        // defines it.
        int visibility = showDivider ? View.VISIBLE : View.GONE;
        dividerView.setVisibility(visibility);
    }

    public ListItemUser(Context context, AttributeSet attribs) {
        super(context, attribs);
        ViewUtils.inflaterFor(context).inflate(R.layout.list_item_user, this);
        initViews();
    }

    /**
     * Must run after inflation. The badge view in the layout must be a BadgeView, or the cast
     * fails.
     */
    private void initViews() {
        nameView = (TextView) findViewById(R.id.textView_title);
        photoView = (ImageView) findViewById(R.id.imageView_icon);
        badgeView = (BadgeView) findViewById(R.id.textView_badge);
        dividerView = findViewById(R.id.view_divider);
    }

    public ImageView getPhotoIV() {
        return photoView;
    }

    public void setData(String firstName, String lastName, String userBadge, String userBadgeColor) {
        setName(firstName, lastName);
        setBadge(userBadge, userBadgeColor);
    }

    public void setBadge(String title, String color) {
        // An empty title makes BadgeView hide itself, while keeping its space.
        int clr = User.parseColour(color);
        badgeView.setBadge(title, clr);
    }

    public void setName(String firstName, String lastName) {
        // A null part shows as the text "null", and the joining space is kept even when a part is
        // empty.
        nameView.setText(firstName + " " + lastName);
    }

    public TextView getNameTV() {
        return nameView;
    }

    public void setBadgeVisible(boolean visible) {
        // GONE here frees the badge's space, unlike BadgeView's INVISIBLE for empty titles. A
        // later setBadge with a non-empty title makes it visible again.
        badgeView.setVisibility(visible? View.VISIBLE: View.GONE);
    }
}
