package com.quanovo.btchub.annotations.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.dd.plist.NSDictionary;

/**
 * Base type for page annotations. Each subclass draws itself, hit-tests model coordinates,
 * serializes to a plist dictionary and rescales when the zoom changes.
 */
public abstract class Annotation {

    public abstract void draw(Canvas canvas, Paint drawPaint, float zoom);

    public abstract boolean hitTest(PointF modelPoint);

    public abstract NSDictionary toPlist();

    /**
     * Transforms annotation scales and offsets
     * @param prevHorizontalOffset last time offset of document in visible part of screen
     * @param prevVerticalOffset last time offset of document in visible part of screen
     */
    public abstract void transform(float prevHorizontalOffset, float prevVerticalOffset, float prevZoom, float currZoom);
}
