/*
 * A horizontal progress bar that always uses the platform horizontal style and replaces its
 * progress drawable with the app's own, whichever constructor builds it.
 */
package com.quanovo.btchub.common.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.quanovo.android.btchub.R;

public class HubHorizontalProgressBar extends ProgressBar {
    private static final String TAG = HubHorizontalProgressBar.class.getSimpleName();

    public HubHorizontalProgressBar(Context context) {
        // Passing the horizontal style attribute as defStyleAttr gives the determinate bar style.
        super(context, null, android.R.attr.progressBarStyleHorizontal);
        applyProgressDrawable(context);
    }

    private void applyProgressDrawable(Context context){
        Resources resources = getResources();
        // The drawable replaces the style's progress drawable after construction, so it wins over
        // any drawable set in XML attributes.
        Drawable hubProgressBarDrawable = resources.getDrawable(R.drawable.hubprogressbar);
        setProgressDrawable(hubProgressBarDrawable);
    }

    public HubHorizontalProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        applyProgressDrawable(context);
    }

    public HubHorizontalProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        // The defStyleAttr given is replaced by the horizontal style, so each constructor produces
        // the same bar.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
        applyProgressDrawable(context);
    }
}
