/*
 * A single-line, centred label with white text and padded sides that shows a coloured badge. It
 * hides itself, but keeps its space, when given an empty title.
 */
package com.quanovo.btchub.people.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.User;

public class BadgeView extends TextView {
    private static final String TAG = BadgeView.class.getSimpleName();

    public BadgeView(Context context) {
        super(context);
        initView(context);
    }


    private void initView(Context context) {
        // Padding uses the normal dimension on the left and right only.
        int space = getResources().getDimensionPixelSize(R.dimen.normal);
        setPadding(space, 0, space, 0);
        setTextAppearance(context, R.style.reg_small_graymedium);
        // Set after the text appearance, so white overrides the style's colour.
        setTextColor(getResources().getColor(R.color.white));
        setGravity(Gravity.CENTER);
        setSingleLine();
    }

    public BadgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public void setBadge(String name, int color) {
        setBadgeTitle(name);
        setBackgroundColor(color);
    }

    /**
     * Both null and "" count as empty. INVISIBLE rather than GONE keeps the badge's space, so
     * nearby views don't shift.
     */
    public void setBadgeTitle(String name) {
        if (TextUtils.isEmpty(name)) {
            setVisibility(INVISIBLE);
        } else {
            setVisibility(VISIBLE);
        }
        setText(name);
    }

    public void setBadgeColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * Turns the colour string into a colour int with User.parseColour before applying it.
     */
    public void setBadgeColor(String color) {
        setBackgroundColor(User.parseColour(color));
    }
}
