/*
 * A MediaRouteButton that draws its normal image into an offscreen bitmap and paints that bitmap
 * with the app's accent tint. A long press shows the content description in a toast placed near
 * the button.
 */
package com.quanovo.btchub.presentation;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.widget.Toast;

import com.quanovo.btchub.common.tint.ColorTinter;

public class TintableMediaRouteButton extends MediaRouteButton {

    private BitmapDrawable overlayDrawable;
    private Canvas overlayCanvas;

    public TintableMediaRouteButton(Context context) {
        super(context);
    }

    public TintableMediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TintableMediaRouteButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Falls back to a toast only if no other long-click handler consumed the press and a
     * description exists.
     */
    @Override
    public boolean performLongClick() {
        if (super.performLongClick()) {
            return true;
        }

        final CharSequence contentDescription = getContentDescription();
        if (TextUtils.isEmpty(contentDescription)) {
            return false;
        }

        final int[] screenPos = new int[2];
        final Rect displayFrame = new Rect();
        getLocationOnScreen(screenPos);
        getWindowVisibleDisplayFrame(displayFrame);

        final Context context = getContext();
        final int width = getWidth();
        final int height = getHeight();
        final int midy = screenPos[1] + height / 2;
        final int screenWidth = context.getResources().getDisplayMetrics().widthPixels;

        Toast cheatSheet = Toast.makeText(context, contentDescription, Toast.LENGTH_SHORT);
        // Buttons whose vertical centre lies within the visible frame height get a toast at the
        // top. For example, x 900, width 96, screen width 1080 gives an end offset of 1080 - 900 -
        // 48 = 132, centring the toast under the button; others get one at the bottom centre.
        if (midy < displayFrame.height()) {
            // Show along the top; follow action buttons
            cheatSheet.setGravity(Gravity.TOP | Gravity.END,
                    screenWidth - screenPos[0] - width / 2, height);
        } else {
            // Show along the bottom center
            cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
        }
        cheatSheet.show();
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The offscreen bitmap and tinted drawable are rebuilt only when missing or when the
        // canvas size changes, and kept between frames otherwise.
        if (overlayCanvas == null || canvas.getWidth() != overlayCanvas.getWidth() || canvas.getHeight() != overlayCanvas.getHeight()) {
            Bitmap b = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
            overlayDrawable = new BitmapDrawable(getResources(), b);
            overlayDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            ColorTinter.getInstance().tintDrawableAccent(overlayDrawable);

            overlayCanvas = new Canvas(b);
        }

        // clear canvas to draw on it
        overlayCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // The button draws into the offscreen canvas, cleared first so earlier frames do not build
        // up, and only the tinted drawable reaches the real canvas.
        super.onDraw(overlayCanvas);

        // draw tinted image
        overlayDrawable.draw(canvas);
    }
}
