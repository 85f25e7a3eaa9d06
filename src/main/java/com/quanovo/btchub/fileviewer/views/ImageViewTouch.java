/*
 * Shows a drawable through a matrix, fitted and centred in the view during onMeasure, with pinch
 * zoom and drag on top. The touch listener feeds every event to the scale detector first and then
 * handles drag and tap. The scale listener updates currentScale, clamped between minZoom and
 * maxZoom. Both paths finish with constrainTranslation, which uses computeFixDelta to keep the
 * scaled content inside, or covering, the view. contentWidth and contentHeight are the fitted size
 * at scale 1 and are multiplied by currentScale wherever bounds are needed. Touch events are also
 * forwarded to the hosting Activity.
 */
package com.quanovo.btchub.fileviewer.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

public class ImageViewTouch extends ImageView {

    private static final String TAG = ImageViewTouch.class.getSimpleName();

    Matrix displayMatrix;

    /**
     * Reused buffer for reading the nine matrix entries.
     */
    float[] matrixValues;
    ScaleGestureDetector scaleDetector;
    Context context;
    /**
     * Holds NONE, DRAG or ZOOM. Drag moves apply only in DRAG.
     */
    int mode = NONE;
    int viewWidth, viewHeight;

    float minZoom;
    float maxZoom;
    float currentScale;

    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;

    /**
     * The last non-zero view size. A change triggers refitting in onMeasure.
     */
    int lastWidth, lastHeight;
    /**
     * Width of the fitted image at scale 1, in view pixels. It is zero until the first fit.
     */
    protected float contentWidth;
    protected float contentHeight;
    PointF last = new PointF();
    PointF down = new PointF();
    private Context mContext;

    public ImageViewTouch(Context context) {
        super(context);
        mContext = context;
        initialize(context);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        initialize(context);
    }

    private void initialize(Context context) {
        // A clickable view consumes ACTION_DOWN in ImageView.onTouchEvent, so the rest of the
        // gesture still arrives even though the listener returns false.
        super.setClickable(true);
        this.context = context;

        minZoom = 1f;
        // Zoom limits are relative to the fitted size. setMaxZoom changes the upper limit.
        maxZoom = 3f;
        currentScale = 1;

        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
        displayMatrix = new Matrix();
        matrixValues = new float[9];
        setImageMatrix(displayMatrix);
        // setImageMatrix takes effect only with scale type MATRIX.
        setScaleType(ScaleType.MATRIX);

        setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector sees each event first, so onScaleBegin can switch mode to ZOOM
                // before a MOVE is treated as a drag.
                scaleDetector.onTouchEvent(event);
                PointF curr = new PointF(event.getX(), event.getY());

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        last.set(curr);
                        down.set(last);
                        mode = DRAG;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mode == DRAG) {
                            float deltaX = curr.x - last.x;
                            float deltaY = curr.y - last.y;
                            // An axis on which the scaled content fits gets a zero step. For
                            // example, if the width fits but the height overflows, only vertical
                            // drag moves the image.
                            float fixTransX = getTranslationStep(deltaX, viewWidth, contentWidth * currentScale);
                            float fixTransY = getTranslationStep(deltaY, viewHeight, contentHeight * currentScale);
                            displayMatrix.postTranslate(fixTransX, fixTransY);
                            constrainTranslation();
                            last.set(curr.x, curr.y);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        mode = NONE;
                        int xDiff = (int) Math.abs(curr.x - down.x);
                        int yDiff = (int) Math.abs(curr.y - down.y);
                        // A movement under 3 px on both axes between down and up counts as a tap
                        // and fires performClick.
                        if (xDiff < 3 && yDiff < 3)
                            performClick();
                        break;

                    case MotionEvent.ACTION_POINTER_UP:
                        // After a pinch, the remaining finger does not drag until a new
                        // ACTION_DOWN arrives.
                        mode = NONE;
                        break;
                }

                setImageMatrix(displayMatrix);
                invalidate();
                ((Activity) mContext).onTouchEvent(event);
                return false;
            }
        });
    }

    public void setMaxZoom(float x) {
        maxZoom = x;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            mode = ZOOM;
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // When the product leaves the range, the factor is recomputed to land exactly on the
            // limit. For example, currentScale 2.5 with factor 1.4 gives 3.5, which is clamped to
            // 3, and the factor becomes 3 / 2.5 = 1.2.
            float mScaleFactor = detector.getScaleFactor();
            float origScale = currentScale;
            currentScale *= mScaleFactor;
            if (currentScale > maxZoom) {
                currentScale = maxZoom;
                mScaleFactor = maxZoom / origScale;
            } else if (currentScale < minZoom) {
                currentScale = minZoom;
                mScaleFactor = minZoom / origScale;
            }

            // If the scaled content fits along either axis, it is scaled about the view centre to
            // stay centred. Otherwise it is scaled about the pinch focus point.
            if (contentWidth * currentScale <= viewWidth || contentHeight * currentScale <= viewHeight)
                displayMatrix.postScale(mScaleFactor, mScaleFactor, viewWidth / 2, viewHeight / 2);
            else
                displayMatrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());

            constrainTranslation();
            return true;
        }
    }
    void constrainTranslation() {
        displayMatrix.getValues(matrixValues);
        float transX = matrixValues[Matrix.MTRANS_X];
        float transY = matrixValues[Matrix.MTRANS_Y];
        float deltaX = computeFixDelta(transX, viewWidth, contentWidth * currentScale);
        float deltaY = computeFixDelta(transY, viewHeight, contentHeight * currentScale);
        if (deltaX != 0 || deltaY != 0)
            displayMatrix.postTranslate(deltaX, deltaY);
    }

    /**
     * The allowed translation is [0, view − content] when the content is smaller, so it stays
     * inside the view, and [view − content, 0] when it is larger, so it covers the view. For
     * example, view 1000, content 1500 and translate −600 give a minimum of −500 and a fix of
     * +100.
     */
    float computeFixDelta(float translate, float viewEdge, float contentEdge) {
        float minTranslate, maxTranslate;
        if (contentEdge <= viewEdge) {
            minTranslate = 0;
            maxTranslate = viewEdge - contentEdge;
        } else {
            minTranslate = viewEdge - contentEdge;
            maxTranslate = 0;
        }
        float fixDelta = 0.0f;
        if (translate < minTranslate)
            fixDelta = -translate + minTranslate;
        else if (translate > maxTranslate)
            fixDelta = -translate + maxTranslate;
        return fixDelta;
    }

    float getTranslationStep(float d, float viewSize, float drawableContentSize) {
        if (drawableContentSize <= viewSize)
            return 0;
        else
            return d;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The spec sizes are used directly as the view size.
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (lastWidth != viewWidth || lastHeight != viewHeight) {
            if (viewWidth != 0 && viewHeight != 0) {
                lastHeight = viewHeight;
                lastWidth = viewWidth;

                // Fitting happens only at zoom 1. A zoomed image keeps its matrix and is only
                // clamped to the new size.
                if(currentScale == 1) {
                    Drawable drawable = getDrawable();
                    if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                        lastWidth = 0;      // not fitted yet: fit again once the image is set
                        return;     // nothing to measure
                    }
                    int bmWidth = drawable.getIntrinsicWidth();
                    int bmHeight = drawable.getIntrinsicHeight();

                    Log.d(TAG, "bmWidth: " + bmWidth + " bmHeight : " + bmHeight);

                    float scaleX = (float) viewWidth / (float) bmWidth;
                    float scaleY = (float) viewHeight / (float) bmHeight;
                    // The smaller ratio fits the whole image. For example, view 1080×1920 and
                    // bitmap 2000×1000 give scaleX 0.54 and scaleY 1.92, so the scale is 0.54, the
                    // image is 1080×540, and the vertical margin is (1920 − 540) / 2 = 690.
                    float scale = Math.min(scaleX, scaleY);
                    displayMatrix.setScale(scale, scale);

                    // Center the image
                    float redundantYSpace = (float) viewHeight - (scale * (float) bmHeight);
                    float redundantXSpace = (float) viewWidth - (scale * (float) bmWidth);
                    redundantYSpace /= (float) 2;
                    redundantXSpace /= (float) 2;

                    displayMatrix.postTranslate(redundantXSpace, redundantYSpace);

                    // This equals scale × bitmap size, the fitted content dimensions.
                    contentWidth = viewWidth - (2 * redundantXSpace);
                    contentHeight = viewHeight - (2 * redundantYSpace);
                    setImageMatrix(displayMatrix);
                }
                constrainTranslation();
            }
        }
    }
}
