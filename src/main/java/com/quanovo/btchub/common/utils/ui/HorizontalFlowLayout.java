/*
 * Lays children out left to right and wraps them onto a new row when the next one would cross the
 * right padding. onMeasure and onLayout run the same row-breaking walk over the visible children,
 * honouring margins when the params are MarginLayoutParams. Measurement only derives the total
 * height; layout places each child. The two walks must stay identical, or children would be placed
 * in rows the measured height did not allow for.
 */
package com.quanovo.btchub.common.utils.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class HorizontalFlowLayout extends RelativeLayout {

    public HorizontalFlowLayout(Context context) {
        super(context);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizontalFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The inherited RelativeLayout measure pass sizes the children first, so the
        // getMeasuredWidth and getMeasuredHeight calls below return real values.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The width is always taken from the spec's size, whatever its mode, so this layout fills
        // the width offered to it.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int count = getChildCount();
        int lineHeight = 0;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // GONE children take no space and never cause a wrap; INVISIBLE ones still do.
            if (child.getVisibility() != GONE) {
                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();
                int lpLeft = 0;
                int lpRight = 0;
                int lpTop = 0;
                int lpBottom = 0;

                if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    lpLeft = marginParams.leftMargin;
                    lpRight = marginParams.rightMargin;
                    lpTop = marginParams.topMargin;
                    lpBottom = marginParams.bottomMargin;
                }

                // Wraps when the child plus its horizontal margins would run past the right
                // padding. For example, with width 300, padding 10 on each side and 100-wide
                // children, xPos goes 10, 110, 210; the third child gives 210+100+10 = 320 > 300,
                // so it starts a new row. A first child wider than the row also wraps, but
                // lineHeight is still 0 there, so no empty row appears.
                if (xPos + lpLeft + childw + lpRight + getPaddingRight() > width) {
                    // the child doesn't fit: move to the next line
                    xPos = getPaddingLeft();
                    yPos += lineHeight;
                    // The new row's height starts from the wrapped child alone, including its
                    // vertical margins.
                    lineHeight = lpTop + childh + lpBottom;
                } else {
                    // A row is as tall as its tallest child plus that child's vertical margins.
                    lineHeight = Math.max(lineHeight, lpTop + childh + lpBottom);
                }

                xPos += lpLeft + childw + lpRight;
            }
        }

        // yPos is the top of the last row, so adding that row's height and the bottom padding
        // gives the height needed to show all rows.
        int wrapHeight = getPaddingBottom() + (yPos + lineHeight);
        // UNSPECIFIED takes the content height and AT_MOST takes the smaller of content and limit.
        // EXACTLY keeps the spec size even if rows overflow it.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = wrapHeight;

        } else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
            if (wrapHeight < height) {
                height = wrapHeight;
            }
        }
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        int lineHeight = 0;
        int xPos = getPaddingLeft();
        int yPos = getPaddingTop();
        // The width comes from the bounds actually assigned, so it matches the width used in
        // onMeasure only if the parent honoured the measured width.
        int width = r - l;

        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();

                int lpLeft = 0;
                int lpRight = 0;
                int lpTop = 0;
                int lpBottom = 0;

                if (child.getLayoutParams() != null && child.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) child.getLayoutParams();
                    lpLeft = marginParams.leftMargin;
                    lpRight = marginParams.rightMargin;
                    lpTop = marginParams.topMargin;
                    lpBottom = marginParams.bottomMargin;
                }

                if (xPos + lpLeft + childw + lpRight + getPaddingRight() > (width)) {
                    xPos = getPaddingLeft();
                    yPos += lineHeight;
                    lineHeight = lpBottom + childh + lpTop;
                } else {
                    lineHeight = Math.max(lineHeight, lpTop + childh + lpBottom);
                }
                // Margins offset the child inside its slot. The right and bottom edges use the
                // measured size, not the margins.
                child.layout(xPos + lpLeft, yPos + lpTop, xPos + lpLeft + childw, yPos + lpTop + childh);
                xPos += lpLeft + childw + lpRight;
            }
        }
    }
}
