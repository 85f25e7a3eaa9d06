/*
 * Displays story icons in a Gallery in which every single tap is reported as an item click on the
 * child that was under the finger at touch-down. onDown records that position and child,
 * onSingleTapUp clicks them, and performItemClick drops invalid positions and ids. onScroll stamps
 * a time that onLayout reads to skip layout passes that come right after a scroll. An orientation
 * listener built in initialize recomputes the left margin when the display rotation changes; it
 * listens only while the view is attached to a window.
 */
package com.quanovo.btchub.storieslist.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.utils.ui.UiMetrics;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Gallery for Story icon group
 */
public class StoriesGroupGalleryView extends Gallery {
    /**
     * Static, so it is fetched once from the application context and shared by every instance; the
     * orientation listener reads its rotation.
     */
    static Display screenDisplay = UiMetrics.getInstance(App.getContext()).getDisplay();
    /**
     * Adapter position found in onDown and used by the following onSingleTapUp; it is
     * AdapterView.INVALID_POSITION when the touch hit no child.
     */
    private int pressedPosition;
    private View pressedView;
    /**
     * Both timestamps use SystemClock.uptimeMillis, so they are comparable with each other but are
     * not wall-clock times.
     */
    private long lastLayoutTime;
    private long lastScrollTime;
    private static final String TAG = StoriesGroupGalleryView.class.getSimpleName();

    private Context context;
    /**
     * Last display rotation seen by the listener; it starts at 0, so the first callback compares
     * the current rotation against 0.
     */
    private int rotation;
    private OrientationEventListener orientationListener;

    public StoriesGroupGalleryView(Context context) {
        super(context);
        this.context = context;
        initialize();
    }

    public StoriesGroupGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initialize();
    }

    public StoriesGroupGalleryView(Context context, AttributeSet set, int defStyle) {
        super(context, set, defStyle);
        this.context = context;
        initialize();
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        //let it always perform click
        performItemClick(pressedView, pressedPosition, super.getAdapter().getItemId(pressedPosition));
        return true;
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // A click goes through only with a real position and an id other than -1; otherwise the
        // tap is still reported as handled by returning true.
        if (position != AdapterView.INVALID_POSITION && id != -1L) {
            return super.performItemClick(view, position, id);
        } else {
            return true;
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        super.onDown(e);
        // The child index is the adapter position minus the first visible position; for example,
        // position 7 with first visible position 5 is child 2.
        pressedPosition = this.pointToPosition((int) e.getX(), (int) e.getY());
        if (pressedPosition >= 0) {
            pressedView = this.getChildAt(pressedPosition - getFirstVisiblePosition());
        } else {
            pressedView = null;
        }
        return true;
    }

    public void updateMargins(){
        // For example, a width of 1080 px minus a huge dimension of 200 and a side margin of 40
        // gives 840, so the left margin becomes -840.
        int width = UiMetrics.getInstance(context).getWidth() - (int)context.getResources().getDimension(R.dimen.huge)
                                         - UiMetrics.getInstance(context).getSideMargin();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)this.getLayoutParams();

        // Runs only once layout params exist, and the cast needs them to be FrameLayout params;
        // the new params start fresh, so the top, right and bottom margins are their defaults
        // rather than copies of the old values.
        if(params != null) {
            FrameLayout.LayoutParams para=new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            para.setMargins(-width, para.topMargin, para.rightMargin, para.bottomMargin);
            this.setLayoutParams(para);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        lastLayoutTime = SystemClock.uptimeMillis();
        // skip layout passes that come right after a scroll
        if (Math.abs(lastLayoutTime - lastScrollTime) > 250) {
            super.onLayout(changed, l, t, r, b);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        lastScrollTime = SystemClock.uptimeMillis();
        return super.onScroll(e1, e2, distanceX, distanceY);
    }

    private void initialize() {
        this.setSpacing(UiMetrics.getInstance(context).getItemSpacing());
        // A duration of 0 makes selection changes jump without animating, and an unselected alpha
        // of 1 keeps every item fully opaque.
        this.setAnimationDuration(0);
        this.setUnselectedAlpha(1.0f);
        OrientationEventListener rotateEventsListnre = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation)
            {
                // The sensor fires often, so margins are recomputed only when ViewUtils reports a
                // change between the stored and the current rotation; the stored value is
                // refreshed after the check.
                if (ViewUtils.isOrientationChange(rotation, screenDisplay.getRotation())){
                    updateMargins();
                }

                rotation = screenDisplay.getRotation();
            }
        };
        orientationListener = rotateEventsListnre;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sensor callbacks are enabled only while the view is attached to a window and disabled
        // again on detach.
        orientationListener.enable();
    }

    @Override
    protected void onDetachedFromWindow() {
        orientationListener.disable();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
    }
}
