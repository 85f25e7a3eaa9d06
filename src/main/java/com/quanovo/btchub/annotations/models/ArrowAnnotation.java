/*
 * Draws a straight arrow on an annotation page and stores it as start and end points plus a colour
 * index. draw builds a filled seven-point outline in a local frame where the arrow runs along the
 * x-axis from the origin, then maps it onto the real line with a rotate-and-translate matrix.
 * fromPlist and toPlist use the same keys, and transform converts view coordinates to page
 * coordinates.
 */
package com.quanovo.btchub.annotations.models;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;

import com.quanovo.btchub.annotations.AnnotationStyles;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class ArrowAnnotation extends Annotation {

    public int colorIndex;
    public float startX, endX, startY, endY;

    public static ArrowAnnotation fromPlist(NSObject dict) {
        NSDictionary nsDict = (NSDictionary) dict;

        ArrowAnnotation aa = new ArrowAnnotation();
        aa.colorIndex = Integer.parseInt(String.valueOf(nsDict.get("colorIndex")));
        // Coordinates sit in a nested "aR" dictionary; when it is absent they stay 0.
        NSDictionary arrowDict = (NSDictionary) nsDict.get("aR");
        if (arrowDict != null)
        {
            aa.startX = Float.parseFloat(String.valueOf(arrowDict.get("startPtX")));
            aa.endX = Float.parseFloat(String.valueOf(arrowDict.get("endPtX")));
            aa.startY = Float.parseFloat(String.valueOf(arrowDict.get("startPtY")));
            aa.endY = Float.parseFloat(String.valueOf(arrowDict.get("endPtY")));
        }

        return aa;
    }


    @Override
    public void draw(Canvas canvas, Paint paint, float zoom) {
        paint.setAntiAlias(true);
        paint.setColor(AnnotationStyles.getInkColor(colorIndex));
        // Drawn partly transparent at 204 of 255; alpha is set back to 255 afterwards because the
        // caller's Paint is reused.
        paint.setAlpha(204);
        paint.setStyle(Paint.Style.FILL);

        // Tail width 10, head width 24 and head length 42 are multiplied by zoom; the end points
        // are not.
        Path path = buildArrowPath(startX, startY, endX, endY, 10 * zoom, 24 * zoom, 42 * zoom);
        canvas.drawPath(path, paint);

        paint.setAlpha(255);
    }

    @Override
    public boolean hitTest(PointF point) {
        // A hit is a point whose deviation from the segment is under 10; the drawn width plays no
        // part.
        return AnnotationStyles.pointSegmentDeviation(startX, startY, endX, endY, point.x, point.y) < 10f;
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary nsDict = new NSDictionary();
        nsDict.put("colorIndex", Integer.valueOf(colorIndex));

        NSDictionary arrowDict = new NSDictionary();
        arrowDict.put("startPtX", Float.valueOf(startX));
        arrowDict.put("startPtY", Float.valueOf(startY));
        arrowDict.put("endPtX", Float.valueOf(endX));
        arrowDict.put("endPtY", Float.valueOf(endY));
        nsDict.put("aR", arrowDict);
        return nsDict;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ArrowAnnotation that = (ArrowAnnotation) o;

        if (colorIndex != that.colorIndex) return false;
        if (Float.compare(that.endX, endX) != 0) return false;
        if (Float.compare(that.endY, endY) != 0) return false;
        if (Float.compare(that.startX, startX) != 0) return false;
        if (Float.compare(that.startY, startY) != 0) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = colorIndex;
        // A zero coordinate contributes 0 and others their float bits, so arrows equal under
        // equals hash alike.
        result = 31 * result + (startX != +0.0f ? Float.floatToIntBits(startX) : 0);
        result = 31 * result + (endX != +0.0f ? Float.floatToIntBits(endX) : 0);
        result = 31 * result + (startY != +0.0f ? Float.floatToIntBits(startY) : 0);
        result = 31 * result + (endY != +0.0f ? Float.floatToIntBits(endY) : 0);
        return result;
    }

    @Override
    public void transform(float x_off, float y_off, float scale, float zoom) {
        // Maps from view to page space: startX 250 with x_off 50, scale 2, zoom 1 becomes (250 -
        // 50) / 2 / 1 = 100.
        startX = (startX - x_off) / scale / zoom;
        startY = (startY - y_off) / scale / zoom;
        endX   = (endX   - x_off) / scale / zoom;
        endY   = (endY   - y_off) / scale / zoom;
    }

    /**
     * Rotates the x-axis onto the unit direction from start to end and translates by start, so
     * local (lineLength, 0) lands on the end point; start (0,0) and end (0,100) give unit (0,1),
     * and local (100,0) maps to (0,100).
     */
    private Matrix buildTransform(float startX, float startY, float endX, float endY, float lineLength) {
        Matrix transform = new Matrix();

        float x_unit = (endX - startX) / lineLength;
        float y_unit = (endY - startY) / lineLength;

        float[] f = new float[] {
                (x_unit),   (-y_unit),  startX,
                (y_unit),   (x_unit),   startY,
                0.0f,       0.0f,       1.0f
        };

        transform.setValues(f);
        return transform;
    }

    /**
     * Local outline: the shaft widens from a point at the tail to tailWidth where the head begins
     * at lineLength - headLength, flares to headWidth and meets at the tip. For length 100 at zoom
     * 1, x is 58: (0,0), (58,5), (58,12), (100,0), (58,-12), (58,-5), (0,0).
     */
    private PointF[] buildArrowPoints(float lineLength, float tailWidth, float headWidth, float headLength) {
        PointF[] arrowPoints = new PointF[7];

        float w1 = tailWidth  / 2.0f;
        float w2 = headWidth  / 2.0f;
        float x = lineLength - headLength;

        arrowPoints[0] = new PointF(0.0f, 0.0f);
        arrowPoints[1] = new PointF(x,    w1);
        arrowPoints[2] = new PointF(x,    w2);
        arrowPoints[3] = new PointF(lineLength, 0.0f);
        arrowPoints[4] = new PointF(x,    -w2);
        arrowPoints[5] = new PointF(x,    -w1);
        arrowPoints[6] = new PointF(0.0f, 0.0f);


        return arrowPoints;
    }

    private Path buildArrowPath(float startX, float startY, float endX, float endY, float tailWidth, float headWidth, float headLength) {
        Path path = new Path();

        float length = (float)Math.hypot(startX - endX, startY - endY);
        PointF[] points = buildArrowPoints(length, tailWidth, headWidth, headLength);
        Matrix transform = buildTransform(startX, startY, endX, endY, length);

        float[] vec = new float[2];

        // Transform all the points
        path.moveTo(startX, startY);

        for (int i = 0; i < points.length; i++)
        {
            vec[0] = points[i].x;
            vec[1] = points[i].y;
            transform.mapPoints(vec, vec);
            path.lineTo(vec[0], vec[1]);
        }
        path.close();
        return path;
    }

}
