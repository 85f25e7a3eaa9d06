/*
 * Represents a filled, semi-transparent rectangle given by two corners that may be stored in any
 * order, as they come from a drag. Drawing and hit testing both normalize the corners to left,
 * top, right and bottom before use. The plist form keeps the raw start and end points in a nested
 * dictionary.
 */
package com.quanovo.btchub.annotations.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.quanovo.btchub.annotations.AnnotationStyles;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class RectAnnotation extends Annotation {

    public int colorIndex;
    public float startX, startY, endX, endY;

    @Override
    public void draw(Canvas canvas, Paint drawPaint, float zoom) {

        drawPaint.setStyle(Paint.Style.FILL);
        drawPaint.setColor(AnnotationStyles.getBackgroundColor(colorIndex));
        // The paint is shared with other annotations, so alpha is set to half here and restored to
        // opaque after the fill.
        drawPaint.setAlpha(128);

        canvas.drawRect((startX < endX) ? startX : endX,
                (startY < endY) ? startY : endY,
                (startX < endX) ? endX : startX,
                (startY < endY) ? endY : startY, drawPaint);

        drawPaint.setAlpha(255);
    }

    @Override
    public boolean hitTest(PointF modelPoint) {
        float x = modelPoint.x;
        float y = modelPoint.y;
        float x1 = (startX < endX) ? startX : endX,
                y1 = (startY < endY) ? startY : endY,
                x2 = (startX < endX) ? endX : startX,
                y2 = (startY < endY) ? endY : startY;

        // The rectangle is half-open: the left and top edges hit, the right and bottom edges do
        // not, and a zero-width or zero-height rectangle never hits. For start (10, 20) and end
        // (4, 8) the bounds become 4, 8, 10, 20, so (4, 8) hits and (10, 20) misses.
        if ((x1 < x2) && (y1 < y2)) {
            if ((x >= x1) && (x < x2) && (y >= y1) && (y < y2)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary dict = new NSDictionary();
        dict.put("colorIndex", colorIndex);

        NSDictionary plistRectDict = new NSDictionary();
        plistRectDict.put("startPtX", startX);
        plistRectDict.put("startPtY", startY);
        plistRectDict.put("endPtX", endX);
        plistRectDict.put("endPtY", endY);

        dict.put("r", plistRectDict);

        return dict;
    }

    public static RectAnnotation fromPlist(Object obj) {
        RectAnnotation rect = new RectAnnotation();

        NSDictionary dict = (NSDictionary) obj;
        rect.colorIndex = Integer.parseInt(String.valueOf(dict.get("colorIndex")));

        // The corners may sit under "rectDict" or "r", and if neither key exists the coordinates
        // stay 0. A missing colorIndex reaches parseInt as the string "null" and throws
        // NumberFormatException.
        NSObject obj2 = dict.get("rectDict");

        if (obj2 == null) {
            obj2 = dict.get("r");
        }

        if (obj2 != null) {

            dict = (NSDictionary) obj2;
            rect.startX = Float.parseFloat(String.valueOf(dict.get("startPtX")));
            rect.endX = Float.parseFloat(String.valueOf(dict.get("endPtX")));
            rect.startY = Float.parseFloat(String.valueOf(dict.get("startPtY")));
            rect.endY = Float.parseFloat(String.valueOf(dict.get("endPtY")));
        }

        return rect;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        RectAnnotation that = (RectAnnotation) o;

        if (colorIndex != that.colorIndex) return false;
        if (Float.compare(that.endX, endX) != 0) return false;
        if (Float.compare(that.endY, endY) != 0) return false;
        if (Float.compare(that.startX, startX) != 0) return false;
        return Float.compare(that.startY, startY) == 0;
    }

    @Override
    public int hashCode()
    {
        int result = colorIndex;
        // Both +0.0 and -0.0 compare equal to +0.0f here and hash to 0, so values that are equal
        // under equals get the same hash.
        result = 31 * result + (startX != +0.0f ? Float.floatToIntBits(startX) : 0);
        result = 31 * result + (startY != +0.0f ? Float.floatToIntBits(startY) : 0);
        result = 31 * result + (endX != +0.0f ? Float.floatToIntBits(endX) : 0);
        result = 31 * result + (endY != +0.0f ? Float.floatToIntBits(endY) : 0);
        return result;
    }

    @Override
    public void transform(float prevHorizontalOffset, float prevVerticalOffset, float prevZoom, float currZoom) {

        // Each coordinate has the old offset removed and is then divided by prevZoom and by
        // currZoom: startX 110 with offset 10, prevZoom 2 and currZoom 1 becomes 50.
        startX = (startX - prevHorizontalOffset) / prevZoom / currZoom;
        startY = (startY - prevVerticalOffset) / prevZoom / currZoom;
        endX = (endX - prevHorizontalOffset) / prevZoom / currZoom;
        endY = (endY - prevVerticalOffset) / prevZoom / currZoom;
    }
}
