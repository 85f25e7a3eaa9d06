/*
 * Static UI helpers for unit conversion, size formatting, search highlighting, keyboard control,
 * themed inflation, resource lookup and view-tree search. Several helpers use the application
 * instance from App.getInstance() rather than a caller context, so they need the app to be
 * initialised first. The pixel conversions use the system display metrics held in a static field.
 */
package com.quanovo.btchub.common.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.NotificationCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.crashlytics.android.Crashlytics;

import java.util.Locale;

public class ViewUtils {

    /**
     * These are the system resources' metrics, not an activity's, taken once when the class loads.
     */
    private static DisplayMetrics displayMetrics = Resources.getSystem().getDisplayMetrics();

    public static int dipToPx(int dip) {
        // The cast truncates: at density 1.5, 5 dip gives 7.5 and returns 7.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (float) dip, displayMetrics);
    }

    /**
     * Integer division truncates at each unit: 1,572,864 gives "1 MB", 1,536 gives "1 KB" and 0
     * gives "0 B". Negative values fall through to bytes, so -1 gives "-1 B".
     */
    public static String formatSize(long bytes) {
        if (bytes/(1024 * 1024) > 0) {
            return bytes/(1024 * 1024) + " MB";
        }
        if (bytes/1024 > 0) {
            return bytes/1024 + " KB";
        }
        return bytes + " B";
    }

    /**
     * Highlight searched text in the text view.
     *
     * @param tv
     *            - text view with content text
     * @param key
     *            - word or several words for key
     */
    public static boolean highlightMatch(TextView tv, String bodyText, String key, boolean whithoutKeyWord) {
        // The search ignores case by lower-casing both strings with the default locale; the index
        // found is then applied to the original bodyText.
        int lowerCaseIndex = new String(bodyText.toLowerCase(Locale.getDefault())).indexOf(new String(key.toLowerCase(Locale.getDefault())));
        // End of the matched key.
        int endIndex = lowerCaseIndex + key.length();
        // Shows up to 150 characters of context before the match: a match at 400 starts the text
        // at 250. A miss (-1) starts at 0.
        int startIndex = lowerCaseIndex < 150 ? 0 : lowerCaseIndex - 150;
        int substringLength = bodyText.length();
        Spannable strContentWithHighlightedKey = new Spannable.Factory().newSpannable(bodyText);

        if (lowerCaseIndex != -1) {
            strContentWithHighlightedKey.setSpan(new BackgroundColorSpan(Color.YELLOW), lowerCaseIndex, endIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        else {
            // With no match and whithoutKeyWord false, the method returns without touching the
            // TextView. With whithoutKeyWord true, the whole text is set without a highlight.
            if (!whithoutKeyWord) {
                return false;
            }
        }

        // subSequence on a Spannable keeps the span, shifted by startIndex, so the highlight still
        // covers the key in the cut text.
        CharSequence cutContentWithSpannedKeyWord = strContentWithHighlightedKey.subSequence(startIndex, substringLength);
        tv.setText(SpannableString.valueOf(cutContentWithSpannedKeyWord), TextView.BufferType.SPANNABLE);

        return true;
    }

    public static void hideKeyboard(View view) {
        App app = App.getInstance();
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the view's window token, so the view must be attached for the keyboard of its
        // window to close.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Adds a full-height view with the shadow drawable at the right edge. Because it is added
     * last, it draws above the existing children.
     */
    public static void addShadow(Context c, FrameLayout v) {
        View shadow = new View(c);
        shadow.setBackgroundResource(R.drawable.shadow);
        shadow.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.RIGHT
        ));
        v.addView(shadow);
    }

    /**
     * Sizes to its content. The background drawable, together with focusable and
     * outside-touchable, lets a touch outside or Back close the popup.
     */
    public static PopupWindow createPopupWindow(View v) {
        PopupWindow popupWindow = new PopupWindow(v, 
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return popupWindow;
    }

    public static void showKeyboard(View target) {
        App app = App.getInstance();

        InputMethodManager mgr = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.showSoftInput(target, InputMethodManager.SHOW_IMPLICIT);
    }

    public static int getActionBarHeight() {
        TypedValue typedValue = new TypedValue();
        App.getInstance().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);
        // Resolves the attribute from the application theme, not from an activity theme, and
        // converts it with the system metrics.
        return TypedValue.complexToDimensionPixelSize(typedValue.data, displayMetrics);
    }

    public static void setPaddingFromActionBar(float multiplier, View view) {
        // For example, multiplier 0.5 with a 112 px action bar gives 56 px on all four sides.
        int padding = Math.round(multiplier * getActionBarHeight());
        view.setPadding(padding, padding, padding, padding);
    }

    // true when switching between the values {0, 2} and {1, 3}
    public static boolean isOrientationChange(int oldOrientation, int newOrientation) {
        // 0 to 1 or 3 to 2 returns true; 0 to 2 or 1 to 3 returns false; any value outside 0..3 on
        // either side returns false.
        return ((oldOrientation == 2 ||
                 oldOrientation == 0) &&
                (newOrientation == 3 ||
                 newOrientation == 1)
                ) ||
               ((oldOrientation == 3 ||
                 oldOrientation == 1) &&
                (newOrientation == 0 ||
                 newOrientation == 2)
        );
    }

    /**
     * The cloned inflater is bound to a context themed with R.style.Theme_TheHub, so inflated
     * views get that theme whatever the caller's theme is.
     */
    public static LayoutInflater withTheme(Context context, LayoutInflater inflater) {
        Context contextThemeWrapper = new ContextThemeWrapper(context, R.style.Theme_TheHub);
        return inflater.cloneInContext(contextThemeWrapper);
    }

    public static LayoutInflater inflaterFor(Context context) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return withTheme(context, inflater);
    }

    /**
     * The builder has only the small icon and the accent colour set; the caller must add the
     * content.
     */
    public static NotificationCompat.Builder createNotificationBuilder() {
        App app = App.getInstance();
        return new NotificationCompat.Builder(app)
                   .setSmallIcon(R.drawable.ic_notifications_hub)
                   .setColor(App.getInstance().getResources().getColor(R.color.signin_color));
    }

    public static CharSequence getStringByName(String stringName, Context context) {
        // Look up string resource id
        int stringId = context.getResources().getIdentifier(stringName, "string", context.getPackageName());
        // If string id != 0 resource was found
        if (stringId != 0) {
            return context.getString(stringId);
        }
        // A missing name is logged to Crashlytics as a non-fatal exception, and the name itself is
        // shown instead, so "welcome_title" with no resource returns "welcome_title".
        Crashlytics.logException(new IllegalArgumentException("String resourceId for stringName " + stringName + " not found."));
        //if the resource wasn't found we return stringName
        return stringName;
    }

    /**
     * A depth-first search in child order. A nested group is searched completely before its later
     * siblings, so the first ProgressBar in that order wins. parentView itself is never tested,
     * and null is returned if none is found.
     */
    public static ProgressBar findProgressBar(ViewGroup parentView) {
        ProgressBar progressBar = null;
        for (int i = 0; i < parentView.getChildCount(); i++) {
            View inSubview = parentView.getChildAt(i);
            if (inSubview instanceof ViewGroup) {
                progressBar = findProgressBar((ViewGroup) inSubview);
                if (progressBar != null) {
                    return progressBar;
                }
            }
            else if (inSubview instanceof ProgressBar) {
                return (ProgressBar) inSubview;
            }
        }
        return null;
    }

    public static int getLargestScreenDimension(Context context){
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Returns the longer side in pixels, so the result is the same in portrait and landscape.
        return size.x > size.y? size.x : size.y;
    }
}
