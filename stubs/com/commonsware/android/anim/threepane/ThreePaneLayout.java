// Small replacement for CommonsWare's ThreePaneLayout: a horizontal row of its (up to three) child panes.
package com.commonsware.android.anim.threepane;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ThreePaneLayout extends LinearLayout {

    private View left;
    private View middle;
    private View right;

    public ThreePaneLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        left = getChildAt(0);
        middle = getChildAt(1);
        right = getChildAt(2);
    }

    public View getMiddleView() {
        return middle;
    }

    /** Back to the start layout: left and middle panes shown, the right pane hidden. */
    public void lw() {
        if (left != null) left.setVisibility(VISIBLE);
        if (middle != null) middle.setVisibility(VISIBLE);
        if (right != null) right.setVisibility(GONE);
    }
}
