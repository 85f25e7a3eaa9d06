/*
 * Frame layout that always measures as a square twice the largest screen dimension, whatever the
 * parent allows. For example, a largest dimension of 1920 gives 3840×3840.
 */
package com.quanovo.btchub.fileviewer.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class WatermarkView extends FrameLayout {

    private Context mContext;

    public WatermarkView(Context context) {
        super(context);
        mContext = context;
    }

    public WatermarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxScreenDimension = ViewUtils.getLargestScreenDimension(mContext);
        // super.onMeasure is not called, so no children are measured here.
        setMeasuredDimension(2 * maxScreenDimension, 2 * maxScreenDimension);
    }
}
