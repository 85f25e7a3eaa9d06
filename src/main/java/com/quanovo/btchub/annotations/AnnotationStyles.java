package com.quanovo.btchub.annotations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;

public class AnnotationStyles {

    public static final String TAG = AnnotationStyles.class.getSimpleName();

    /**
     * Palette index 0 to 5; any other value falls back to black, as 5 does. Values are opaque
     * ARGB.
     */
    public static int getInkColor(int num) {
        switch (num) {
            case 0: { // red
                return 0xffe41a5a;
            }
            case 1: { // purple
                return 0xff9a25f1;
            }
            case 2: { // blue
                return 0xff2193e8;
            }
            case 3: { // green
                return 0xff9dd52f;
            }
            case 4: { // orange
                return 0xfff99c2e;
            }
            case 5: // black
            default:
                return 0xff000000;
        }
    }

    /**
     * Same index order as getInkColor but lighter shades, with gray for 5 and anything out of
     * range.
     */
    public static int getBackgroundColor(int num) {
        switch (num) {
            case 0: { // red
                return Color.rgb(247, 181, 181);
            }
            case 1: { // purple
                return Color.rgb(211, 169, 245);
            }
            case 2: { // blue
                return Color.rgb(171, 211, 245);
            }
            case 3: { // green
                return Color.rgb(209, 242, 144);
            }
            case 4: { // orange
                return Color.rgb(247, 235, 133);
            }
            case 5: // gray
            default:
                return 0xffaaaaaa;
        }
    }

    /**
     * Decodes a new Bitmap on every call. Index order matches getInkColor, with out-of-range
     * values getting the black icon.
     */
    public static Bitmap getCommentBitmap(int num) {
        switch (num) {
            case 0: { // red
                return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ha_comment_red);
            }
            case 1: { // purple
                return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ha_comment_purple);
            }
            case 2: { // blue
                return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ha_comment_blue);
            }
            case 3: { // green
                return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ha_comment_green);
            }
            case 4: { // orange
                return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ha_comment_orange);
            }
            case 5: // black
            default:
                return BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.ha_comment_black);
        }
    }

    /**
     * Only the seven listed iOS point sizes are mapped, each scaled by roughly 1.2 (24 gives 29);
     * any other size is logged and gets the largest, 67.
     */
    public static int convertIosFontSize(int iOsPointFontSize) {
        switch (iOsPointFontSize) {
            case 14:
                return 17;
            case 18:
                return 22;
            case 24:
                return 29;
            case 32:
                return 39;
            case 40:
                return 48;
            case 48:
                return 58;
            case 56:
                return 67;
            default:
                Log.e(TAG, "Unknown iOsPointFontSize");
                return 67;
        }
    }

    /**
     * Calculate distance from point (x,y) to line defined by two points lx0,ly0 and lx1,ly1
     * @param x             Point for which distance is calculated
     * @param y             Point for which distance is calculated
     * @param lx0           One point on line
     * @param ly0           One point on line
     * @param lx1           Other point on line
     * @param ly1           Other point on line
     * @return              Distance from the point to the line
     */
    public static float distanceToLine(float x, float y, float lx0, float ly0, float lx1, float ly1) {
        // Perpendicular distance to the infinite line, |ax+by+c|/√(a²+b²). Line (0,0)-(4,0) and
        // point (2,3): a=0, b=4, c=0, so 12/4 = 3. Identical end points give 0/0, i.e. NaN.
        return Math.abs((float) (((ly0 - ly1) * x + (lx1 - lx0) * y + (lx0 * ly1 - lx1 * ly0)) / Math.sqrt((ly0 - ly1)*(ly0 - ly1) + (lx1 - lx0)*(lx1 - lx0))));
    }

    public static float pointSegmentDeviation(float sx, float sy, float ex, float ey, float px, float py) {
        return Math.abs(distance(sx, sy, ex, ey) - (distance(sx, sy, px, py) + distance(ex, ey, px, py)));
    }

    public static float distance(float x, float y, float px, float py) {
        return (float)Math.sqrt((x - px)*(x - px) + (y - py)*(y - py));
    }
}
