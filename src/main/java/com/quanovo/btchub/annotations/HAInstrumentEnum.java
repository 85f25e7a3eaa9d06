/*
 * Lists the annotation tools a user can select: the navigation hand, three pencil widths,
 * underline, rectangle, arrow, two text tools and the eraser. Each constant maps to its own
 * selector drawable for the toolbar.
 */
package com.quanovo.btchub.annotations;

import com.quanovo.android.btchub.R;

public enum HAInstrumentEnum {
    NAVIGATION, //hand
    LINE_THIN, //pencil
    LINE_MEDIUM,
    LINE_THICK,
    UNDERLINE,
    RECTANGLE,
    ARROW,
    TEXT_LINE,
    TEXT_COMMENT,
    ERASER;

    /**
     * Every constant has its own case; the default, which returns the navigation icon, is reached
     * only by a constant added without a matching case.
     */
    public int getIconRes() {
        switch (this) {
            case NAVIGATION:
                return R.drawable.ha_sel_instrument_navigation;
            case LINE_THIN:
                return R.drawable.ha_sel_instrument_pencil_thin;
            case LINE_MEDIUM:
                return R.drawable.ha_sel_instrument_pencil_medium;
            case LINE_THICK:
                return R.drawable.ha_sel_instrument_pencil_thick;
            case UNDERLINE:
                return R.drawable.ha_sel_instrument_underline;
            case ARROW:
                return R.drawable.ha_sel_instrument_arrow;
            case RECTANGLE:
                return R.drawable.ha_sel_instrument_rectangle;
            case TEXT_LINE:
                return R.drawable.ha_sel_instrument_textline;
            case TEXT_COMMENT:
                return R.drawable.ha_sel_instrument_textcomment;
            case ERASER:
                return R.drawable.ha_sel_instrument_eraser;
            default:
                return R.drawable.ha_sel_instrument_navigation;
        }
    }
}
