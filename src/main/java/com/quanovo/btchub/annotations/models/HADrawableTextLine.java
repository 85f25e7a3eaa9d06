/*
 * One line of text annotation at a document position, with an ink colour index and a font size
 * limited to fixed steps. It round-trips through a plist dictionary with the keys colorIndex,
 * text, fontSize, xPos and yPos. draw paints the text inside a dashed grey box and records the
 * measured width and bounds that hitTest then uses, so hit tests only match after the line has
 * been drawn once.
 */
package com.quanovo.btchub.annotations.models;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.quanovo.btchub.annotations.AnnotationStyles;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

public class HADrawableTextLine extends Annotation {

	public enum TextSize {
		SIZE_14(14), SIZE_18(18), SIZE_24(24), SIZE_32(32), SIZE_40(40), SIZE_48(48), SIZE_56(56);

		private final int mPointSize;

		TextSize(int point_size) {
			mPointSize = point_size;
		}

		public int getPointSize() {
			return mPointSize;
		}

		/**
		 * Any unlisted size falls through to SIZE_56, so increaseFontSize on 20 gives 56 and
		 * decreaseFontSize on 20 gives 48.
		 */
		public static TextSize fromPointSize(final int pt) {
			switch (pt) {
			case 14:
				return SIZE_14;
			case 18:
				return SIZE_18;
			case 24:
				return SIZE_24;
			case 32:
				return SIZE_32;
			case 40:
				return SIZE_40;
			case 48:
				return SIZE_48;
			default:
			case 56:
				return SIZE_56;
			}
		}

		/**
		 * Clamps at the ends: SIZE_56.next() and SIZE_14.previous() return their own size.
		 */
		public int next() {
			final int n = ordinal() + 1;
			if (n < values().length) {
				return values()[n].getPointSize();
			} else {
				return values()[ordinal()].getPointSize();
			}
		}

		public int previous() {
			final int n = ordinal() - 1;
			if (n >= 0) {
				return values()[n].getPointSize();
			} else {
				return values()[ordinal()].getPointSize();
			}
		}
	}

	public static final int TEXT_PADDING = ViewUtils.dipToPx(4);
	public int fontSize;
	public float xPos, yPos;
	public int colorIndex;
	public String text;
	/**
	 * Filled in by draw and read by hitTest; both stay zero until the first draw.
	 */
	private float textWidth;
	private Rect textBounds = new Rect();

	private static final DashPathEffect DASH_EFFECT = new DashPathEffect(new float[]{5, 2}, 0);

	public static HADrawableTextLine fromDictionary(NSObject object) {
		HADrawableTextLine line = new HADrawableTextLine();
		NSDictionary d = (NSDictionary) object;
		line.colorIndex = Integer.parseInt(String.valueOf(d.get("colorIndex")));
		line.text = d.get("text").toString();
		line.fontSize = Integer.parseInt(String.valueOf(d.get("fontSize")));
		line.xPos = Float.parseFloat(String.valueOf(d.get("xPos")));
		line.yPos = Float.parseFloat(String.valueOf(d.get("yPos")));
		return line;
	}

	public static HADrawableTextLine create(float x, float y,
			String text, int colorIndex, int fontSize) {
		HADrawableTextLine line = new HADrawableTextLine();
		line.colorIndex = colorIndex;
		line.text = text;
		line.fontSize = fontSize;
		line.xPos = x;
		line.yPos = y;
		return line;
	}

	@Override
	public void draw(Canvas c, Paint p, float zoomScale) {
		p.setStrokeWidth(1.0f * zoomScale);
		p.setColor(AnnotationStyles.getInkColor(colorIndex));
		// The stored size goes through the AnnotationStyles conversion and is then enlarged by 1.3
		// before it is set on the paint.
		final float fs = AnnotationStyles.convertIosFontSize(fontSize) * 1.3f;

		p.setStyle(Paint.Style.FILL);
		p.setTextSize(fs);

		if (text.length() > 0) {
			p.getTextBounds(text, 0, text.length(), textBounds);
			textWidth = p.measureText(text);
		} else { // blank, need to pick something to grab font info
			p.getTextBounds("j", 0, 1, textBounds);
			textWidth = p.measureText("j");
		}

		// draw absolute value of top because it is negative. we need just the height
		// then we move down by 1/3 of the height
		// in the paper so it is "centered"
		if (textBounds.height() < 2) {
			// Text whose glyphs measure under 2 px tall, such as whitespace, takes the bounds of
			// "j" so the box keeps a usable height; the width stays the one measured from the
			// text.
			p.getTextBounds("j", 0, 1, textBounds);
		}

		// Example: bounds 30 px tall with a top of -24 give a pad of 10 (integer division), a
		// baseline at yPos + 34 and a box bottom at yPos + 50.
		final int pad = (textBounds.height() / 3);
		c.drawText(text, xPos, yPos + Math.abs(textBounds.top) + pad, p);

		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(DASH_EFFECT);
		p.setColor(Color.LTGRAY);
		final float top = yPos;
		final float left = xPos - TEXT_PADDING;
		final float bottom = yPos + (textBounds.height()) + (pad * 2);
		final float right = xPos + (textWidth) + TEXT_PADDING;
		c.drawRect(left, top, right, bottom, p);
		// Clearing the dash keeps it off whatever is drawn next with the shared paint, though the
		// style and colour stay as set here.
		p.setPathEffect(null);
	}

	@Override
	public boolean hitTest(PointF point) {
		// Uses strict bounds that match the drawn box's height but not its horizontal
		// TEXT_PADDING, so points on the padding or on the exact edges miss.
		return point.x > xPos
				&& point.x < (xPos + textWidth)
				&& point.y > yPos
				&& point.y < (yPos + (textBounds.height()) + ((textBounds.height() / 3) * 2));
	}

	@Override
	public NSDictionary toPlist() {
		NSDictionary d = new NSDictionary();
		d.put("colorIndex", colorIndex);
		d.put("text", text);
		d.put("fontSize", fontSize);
		d.put("xPos", xPos);
		d.put("yPos", yPos);
		return d;
	}

	public void increaseFontSize() {
		this.fontSize = TextSize.fromPointSize(fontSize).next();
	}

	public void decreaseFontSize() {
		this.fontSize = TextSize.fromPointSize(fontSize).previous();
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		HADrawableTextLine that = (HADrawableTextLine) o;
		return colorIndex == that.colorIndex &&
				fontSize == that.fontSize &&
				Float.compare(that.xPos, xPos) == 0 &&
				Float.compare(that.yPos, yPos) == 0 &&
				(text != null ? text.equals(that.text) : that.text == null);
	}

	@Override
	public int hashCode() {
		int result = colorIndex;
		result = 31 * result + (text != null ? text.hashCode() : 0);
		result = 31 * result + fontSize;
		// Positive zero is hashed as 0, while -0.0f is hashed from its bits, which agrees with
		// equals, where Float.compare treats the two zeros as different.
		result = 31 * result + (xPos != +0.0f ? Float.floatToIntBits(xPos) : 0);
		result = 31 * result + (yPos != +0.0f ? Float.floatToIntBits(yPos) : 0);
		return result;
	}

	@Override
	public void transform(float xOffset, float yOffset, float imgScale, float zoomScale) {
	    // Removes the offset and then both scales; with xPos 110, xOffset 10, imgScale 2 and
	    // zoomScale 1, xPos becomes 50.
	    xPos = (xPos - xOffset) / imgScale / zoomScale;
	    yPos = (yPos - yOffset) / imgScale / zoomScale;
	}
}
