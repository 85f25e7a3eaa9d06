/*
 * Models a comment note pinned to a point on a page, with its text, colour index and font size. It
 * draws as a colour-specific icon centred on (x, y) and counts as hit within 30 units of that
 * point. It reads and writes a property-list dictionary with matching keys.
 */
package com.quanovo.btchub.annotations.models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;

import com.quanovo.btchub.annotations.AnnotationStyles;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class TextAnnotation extends Annotation {

    public int colorIndex;
    public String text;
    public float x, y;
    /**
     * Starts at the SIZE_56 point size; fromPlist overwrites it from the dictionary.
     */
    public int fontSize = HADrawableTextLine.TextSize.SIZE_56.getPointSize();

    public static TextAnnotation fromPlist(NSObject dict) {
        NSDictionary nsDict = (NSDictionary) dict;
        TextAnnotation ta = new TextAnnotation();

        ta.colorIndex = Integer.parseInt(String.valueOf(nsDict.get("colorIndex")));
        // The text is read with toString, while the numeric fields are parsed from their string
        // form.
        ta.text = nsDict.get("text").toString();
        ta.fontSize = Integer.parseInt(String.valueOf(nsDict.get("fontSize")));
        ta.x = Float.parseFloat(String.valueOf(nsDict.get("xPos")));
        ta.y = Float.parseFloat(String.valueOf(nsDict.get("yPos")));

        return ta;
    }

    @Override
    public void draw(Canvas canvas, Paint paint, float zoom) {
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        paint.setAlpha(255);

        Bitmap bitmap = AnnotationStyles.getCommentBitmap(colorIndex);
        // Offsetting by half the bitmap's width and height centres the icon on the note's point.
        canvas.drawBitmap(bitmap, x - (bitmap.getWidth() / 2.0f), y - (bitmap.getHeight() / 2.0f), paint);

        // Filtering is switched off again because the caller's Paint is reused.
        paint.setFilterBitmap(false);
    }

    @Override
    public boolean hitTest(PointF point) {
        return AnnotationStyles.distance(x, y, point.x, point.y) < 30.0f;
    }

    @Override
    public NSDictionary toPlist() {
        NSDictionary nsDict = new NSDictionary();
        nsDict.put("colorIndex", Integer.valueOf(colorIndex));

        nsDict.put("text", text);
        nsDict.put("fontSize", Integer.valueOf(fontSize));
        nsDict.put("xPos", Float.valueOf(x));
        nsDict.put("yPos", Float.valueOf(y));

        return nsDict;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TextAnnotation that = (TextAnnotation) o;

        if (colorIndex != that.colorIndex) return false;
        if (fontSize != that.fontSize) return false;
        if (Float.compare(that.x, x) != 0) return false;
        if (Float.compare(that.y, y) != 0) return false;
        if (!text.equals(that.text)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = colorIndex;
        result = 31 * result + text.hashCode();
        result = 31 * result + fontSize;
        // A zero coordinate contributes 0 and others their float bits, so notes equal under equals
        // hash alike.
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        return result;
    }

    @Override
    public void transform(float x_off, float y_off, float scale, float zoom) {
        // Same view-to-page mapping as ArrowAnnotation: x 250 with x_off 50, scale 2, zoom 1
        // becomes 100.
        x = (x - x_off) / scale / zoom;
        y = (y - y_off) / scale / zoom;
    }

}
