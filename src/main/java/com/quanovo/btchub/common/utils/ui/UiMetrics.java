/*
 * Wraps a context to read the default display's width and the app's spacing dimensions, and
 * converts density-independent values to pixels with that context's display metrics. Nothing is
 * cached: each call asks the window manager or the resources again, so results follow the
 * context's current configuration.
 */
package com.quanovo.btchub.common.utils.ui;

import android.content.Context;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import com.quanovo.android.btchub.R;

/**
 * Screen size and the app's spacing in pixels, read from the given context's display and resources.
 */
public class UiMetrics {

    private final Context context;

    private UiMetrics(Context context) {
        this.context = context;
    }

    public static UiMetrics from(Context context) {
        return new UiMetrics(context);
    }

    /**
     * Builds a new wrapper on every call, just like from; there is no shared instance.
     */
    public static UiMetrics getInstance(Context context) {
        return from(context);
    }

    public Display getDisplay() {
        return ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    /** Current width of the default display, in pixels. */
    public int getWidth() {
        Point size = new Point();
        getDisplay().getSize(size);
        return size.x;
    }

    public int getSideMargin() {
        return context.getResources().getDimensionPixelSize(R.dimen.frag_side_padding);
    }

    public int getItemSpacing() {
        return context.getResources().getDimensionPixelSize(R.dimen.tiny);
    }

    public int toPixels(int dp) {
        // applyDimension returns a float that the cast truncates: 10 dp at density 1.5 gives 15,
        // while 3 dp at density 1.5 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
