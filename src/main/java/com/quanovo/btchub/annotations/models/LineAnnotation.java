package com.quanovo.btchub.annotations.models;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;

import com.quanovo.btchub.annotations.AnnotationStyles;
import com.quanovo.btchub.annotations.HAInstrumentEnum;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A polyline stroke. xPoints and yPoints are parallel lists, and the i-th entries together form
 * one vertex, so both lists must keep the same length.
 */
public class LineAnnotation extends Annotation {

    /**
     * Half-size, in model units, of the square hit box around each vertex and the widening applied
     * to each segment's box.
     */
    private static final float HIT_TEST_DOT_EXTENT = 15.0F;

    public int colorIndex;
    public float width;
    public List<Float> xPoints = new ArrayList<>();
    public List<Float> yPoints = new ArrayList<>();

    private RectF hitBounds = new RectF();

    /**
     * The most recently added position.
     */
    public float lastX, lastY;

    /**
     * A missing "colorIndex" or "width" makes String.valueOf yield "null", so the parse throws
     * NumberFormatException. A missing "xPts" or "yPts" throws NullPointerException.
     */
    static LineAnnotation fromPlist(NSObject plistObject) {
        LineAnnotation annotation = new LineAnnotation();

        NSDictionary dict = (NSDictionary) plistObject;
        annotation.colorIndex = Integer.parseInt(String.valueOf(dict.get("colorIndex")));
        annotation.width = Float.parseFloat(String.valueOf(dict.get("width")));
        NSArray xPts = (NSArray) dict.get("xPts");

        for (NSObject obj : xPts.getArray()) {
            annotation.xPoints.add(Float.parseFloat(String.valueOf(obj)));
        }

        NSArray yPts = (NSArray) dict.get("yPts");

        for (NSObject obj : yPts.getArray()) {
            annotation.yPoints.add(Float.parseFloat(String.valueOf(obj)));
        }

        return annotation;
    }

    @Override
    public NSDictionary toPlist() {

        NSDictionary annotationDict = new NSDictionary();

        annotationDict.put("colorIndex", colorIndex);
        annotationDict.put("width", width);
        annotationDict.put("xPts", toNSArray(xPoints));
        annotationDict.put("yPts", toNSArray(yPoints));

        return annotationDict;
    }

    private NSArray toNSArray(List<Float> points) {

        NSArray array = new NSArray(points.size());

        for (int i = 0; i < points.size(); i++) {
            array.setValue(i, new NSNumber(points.get(i)));
        }

        return array;
    }

    /**
     * This method to draw annotation on canvas
     * @param canvas canvas for draw
     * @param drawPaint paint for draw
     * @param zoom zoom which needed to adjust coordinates
     */
    @Override
    public void draw(Canvas canvas, Paint drawPaint, float zoom) {
        drawPaint.setStyle(Paint.Style.STROKE);
        drawPaint.setStrokeJoin(Paint.Join.ROUND);
        drawPaint.setStrokeCap(Paint.Cap.ROUND);
        drawPaint.setColor(AnnotationStyles.getInkColor(colorIndex));
        drawPaint.setStrokeWidth(width * zoom);

        // Draw line
        Path path = new Path();
        // The loop is bounded by xPoints' size, so yPoints must be at least as long.
        for (int i=0; i<xPoints.size();i++) {
            if (i == 0) {
                path.moveTo(xPoints.get(i), yPoints.get(i));
            } else {
                path.lineTo(xPoints.get(i), yPoints.get(i));
            }
        }
        canvas.drawPath(path, drawPaint);
    }

    @Override
    public boolean hitTest(PointF modelPoint) {
        boolean isInBound = false;

        int startIndex = 0;

        for (Float x : xPoints) {

            Float y = yPoints.get(startIndex);

            // Vertices are tested first. A point within 15 units of any vertex on both axes is a
            // hit, and the method returns at once.
            if (Math.abs(modelPoint.x - x) < HIT_TEST_DOT_EXTENT &&
                    Math.abs(modelPoint.y - y) < HIT_TEST_DOT_EXTENT) {
                return true;
            }

            startIndex++;

            // The last vertex has no following segment, so it gets only the vertex test.
            if (startIndex < xPoints.size()) {
                // Segment to the next point, widened by the hit extent
                float x2 = xPoints.get(startIndex) + HIT_TEST_DOT_EXTENT;
                float y2 = yPoints.get(startIndex) + HIT_TEST_DOT_EXTENT;
                float x1 = x - HIT_TEST_DOT_EXTENT;
                float y1 = y - HIT_TEST_DOT_EXTENT;

                // The box is normalized so it is valid whichever direction the segment runs.
                hitBounds.set((x1 < x2) ? x1 : x2, (y1 < y2) ? y1 : y2, (x1 < x2) ? x2 : x1, (y1 < y2) ? y2 : y1);
                if (hitBounds.contains(modelPoint.x, modelPoint.y)) {
                    if (AnnotationStyles.distanceToLine(modelPoint.x, modelPoint.y, x1, y1, x2, y2) < HIT_TEST_DOT_EXTENT) {
                        return true;
                    }
                }
            }

        }
        // This is reached only when no vertex or segment matched, so the result is false.
        return isInBound;
    }

    /**
     * Adds a point (convenience method for finger down)
     * @param x X value for the position
     * @param y Y value for the position
     */
    public void addPoint(float x, float y) {
        lastX = x;
        lastY = y;
        xPoints.add(x);
        yPoints.add(y);
    }

    /**
     * Replaces the last point's values (convenience method for finger move)
     * @param x X value for the position
     * @param y Y value for the position
     */
    public void replaceEndPoint(float x, float y) {
        // The last point is removed before the new point is appended. For example, points [a, b] moved to
        // c become [a, c].
        if (xPoints.size() > 1) {
            xPoints.remove(xPoints.size() - 1);
            yPoints.remove(yPoints.size() - 1);
        }
        lastX = x;
        lastY = y;
        xPoints.add(x);
        yPoints.add(y);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LineAnnotation that = (LineAnnotation) o;

        if (colorIndex != that.colorIndex) return false;
        if (Float.compare(that.width, width) != 0) return false;
        if (!xPoints.equals(that.xPoints)) return false;
        return yPoints.equals(that.yPoints);
    }

    @Override
    public int hashCode()
    {
        int result = colorIndex;
        // A zero width hashes to 0. Here -0.0f compares equal to +0.0f, so it also hashes to 0.
        result = 31 * result + (width != +0.0f ? Float.floatToIntBits(width) : 0);
        result = 31 * result + xPoints.hashCode();
        result = 31 * result + yPoints.hashCode();
        return result;
    }

    /**
     * Transforms annotation scales and offsets
     *
     * @param prevHorizontalOffset last time offset of document in visible part of screen
     * @param prevVerticalOffset   last time offset of document in visible part of screen
     */
    @Override
    public void transform(float prevHorizontalOffset, float prevVerticalOffset,
                          float prevZoom, float currZoom) {

        // Both lists are rebuilt. For example, x = 120 with offset 20, prevZoom 2 and currZoom 1
        // gives 50.
        int size = xPoints.size();

        List<Float> xPts = new LinkedList<>();
        List<Float> yPts = new LinkedList<>();

        for (int i = 0; i < size; i++) {

            xPts.add(((xPoints.get(i) - prevHorizontalOffset) / prevZoom / currZoom));
            yPts.add(((yPoints.get(i) - prevVerticalOffset) / prevZoom / currZoom));
        }

        xPoints = xPts;
        yPoints = yPts;
    }

    /**
     * Stroke width per instrument: medium is 6, thick is 12, and any other instrument is 3.
     */
    public static int lineWidthFor(HAInstrumentEnum instrument) {
        switch (instrument) {
            case LINE_MEDIUM:
                return 6;
            case LINE_THICK:
                return 12;
            default:
                return 3;
        }
    }
}
