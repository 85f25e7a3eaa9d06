/*
 * Builds a toolbar of five buttons that choose the current annotation instrument and color on an
 * AnnotationEditor. Navigation and eraser set the instrument directly, while the drawing, text and
 * color buttons open drop-down popups that are inflated on first use, kept for reuse and discarded
 * on configuration change. Every choice goes to the editor, and refreshToolState then reads the
 * instrument back to mark the matching button selected and update its icon and the color button's
 * circle. setDrawingController has to be called before any button is clicked, since the listeners
 * use the editor without a null check.
 */
package com.quanovo.btchub.annotations.view;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.annotations.HAInstrumentEnum;
import com.quanovo.btchub.annotations.editor.AnnotationEditor;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Bar with the annotation instrument buttons (navigation, drawing tools,
 * text tools, color picker, eraser) and their popups.
 */
public class HAInstrumentBarView extends LinearLayout implements TintChangeListener {

    // --------------------------------------------------------------------
    // Resources
    // --------------------------------------------------------------------
    private static final int[] solidColorRes = new int[]
            {
                    R.drawable.ha_red_circle,
                    R.drawable.ha_violet_circle,
                    R.drawable.ha_blue_circle,
                    R.drawable.ha_green_circle,
                    R.drawable.ha_orange_circle,
                    R.drawable.ha_black_circle
            };

    /**
     * Both arrays are indexed by the value the color picker passes to setStrokeWidth, 0 for red
     * through 5 for black, in the same order as the picker's buttons. Solid circles are used for
     * every instrument except RECTANGLE, which gets the pastel set. getStrokeWidth must stay
     * within 0 to 5, or the lookup in updateColorButtonImage goes out of bounds.
     */
    private static final int[] pastelColorRes = new int[]
            {
                    R.drawable.ha_pastel_red_circle,
                    R.drawable.ha_pastel_violet_circle,
                    R.drawable.ha_pastel_blue_circle,
                    R.drawable.ha_pastel_green_circle,
                    R.drawable.ha_pastel_orange_circle,
                    R.drawable.ha_pastel_black_circle
            };

    // --------------------------------------------------------------------
    // Members
    // --------------------------------------------------------------------
    private ImageButton textToolButton, drawingToolButton, colorPickerButton, eraserButton, navigationButton;
    /**
     * Each popup is null until its button is first pressed, and dismissPopups resets it to null.
     */
    private PopupWindow textToolsPopup, colorPickerPopup, drawingToolsPopup;

    // --------------------------------------------------------------------
    // Attached drawing controller
    // --------------------------------------------------------------------
    private AnnotationEditor drawingController;

    // --------------------------------------------------------------------
    // Constructor
    // --------------------------------------------------------------------
    public HAInstrumentBarView(Context context) {
        super(context);
        // Attaching the inflated layout to this view makes its buttons children here, which
        // bindViews needs in order to find them by id.
        ViewUtils.inflaterFor(context).inflate(R.layout.annotations_instrument_bar, this, true);
        // The listener fields are already set at this point, because Java runs field initializers
        // before the constructor body even though they are declared further down.
        bindViews();
    }

    // --------------------------------------------------------------------
    // Handle onConfigurationChanged
    // --------------------------------------------------------------------
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The popups were laid out for the old configuration; dropping them makes the show methods
        // inflate fresh ones next time.
        dismissPopups();

        // --------------------------------------------------------------------
        // Update sizes for children views
        // --------------------------------------------------------------------
        final int dim = ViewUtils.getActionBarHeight();

        // Same padding that bindViews applied, recomputed from the current action bar height.
        ViewUtils.setPaddingFromActionBar(0.2f, colorPickerButton);

        // The drawing button's own params are changed in place and that same object is then set on
        // the other four buttons, so all five share one params instance and end up a dim by dim
        // square.
        final ViewGroup.LayoutParams lp = drawingToolButton.getLayoutParams();
        lp.height = dim;
        lp.width = dim;

        eraserButton.setLayoutParams(lp);
        colorPickerButton.setLayoutParams(lp);
        textToolButton.setLayoutParams(lp);
        navigationButton.setLayoutParams(lp);
    }

    /**
     * Applies the padding to direct children only, not to nested views; used for the color picker
     * circles with a 0.2 scale.
     */
    private void scaleChildren(float scale, ViewGroup vg) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            ViewUtils.setPaddingFromActionBar(scale, vg.getChildAt(i));
        }
    }

    // --------------------------------------------------------------------
    // Handle Tint Change
    // --------------------------------------------------------------------
    @Override
    public void onTintChanged() {
        // Only the four tool buttons are passed to the tinter; the color picker button is not.
        final ColorTinter tinter = ColorTinter.getInstance();

        tinter.tintPressedImageButton(drawingToolButton);
        tinter.tintPressedImageButton(navigationButton);
        tinter.tintPressedImageButton(textToolButton);
        tinter.tintPressedImageButton(eraserButton);
    }

    // --------------------------------------------------------------------
    // Show color picker
    // --------------------------------------------------------------------
    private void showColorPicker(View anchor) {
        // The popup is built once and reused; later calls skip straight to refreshing the circles
        // and showing it.
        if (colorPickerPopup == null) {
            // Inflated with this as parent but not attached, and cast to ViewGroup so
            // scaleChildren can walk its children; the layout root must therefore be a ViewGroup.
            ViewGroup contentView = (ViewGroup) ViewUtils.inflaterFor(anchor.getContext()).inflate(R.layout.ha_color_picker_bar, this, false);
            scaleChildren(0.2f, contentView);

            colorPickerPopup = ViewUtils.createPopupWindow(contentView);

            final OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each circle's position in the row is sent through setStrokeWidth, e.g. blue
                    // gives 2. updateColorButtonImage then uses that value to pick
                    // solidColorRes[2] or pastelColorRes[2].
                    switch (view.getId()) {
                        case R.id.ha_color_pick_btn_red:
                            drawingController.setStrokeWidth(0);
                            break;

                        case R.id.ha_color_pick_btn_violet:
                            drawingController.setStrokeWidth(1);
                            break;

                        case R.id.ha_color_pick_btn_blue:
                            drawingController.setStrokeWidth(2);
                            break;

                        case R.id.ha_color_pick_btn_green:
                            drawingController.setStrokeWidth(3);
                            break;

                        case R.id.ha_color_pick_btn_orange:
                            drawingController.setStrokeWidth(4);
                            break;

                        case R.id.ha_color_pick_btn_black:
                            drawingController.setStrokeWidth(5);
                            break;
                    }

                    // Shows the picked circle on the bar button right away, then closes the popup.
                    updateColorButtonImage();
                    colorPickerPopup.dismiss();
                }
            };

            ((ImageButton) contentView.findViewById(R.id.ha_color_pick_btn_red)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_color_pick_btn_violet)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_color_pick_btn_blue)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_color_pick_btn_green)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_color_pick_btn_orange)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_color_pick_btn_black)).setOnClickListener(listener);

            // Repeats the tinting of the four bar buttons once the popup has been built.
            onTintChanged();

        }
        // Runs on every show, not only at creation, because the instrument may have switched to or
        // from RECTANGLE since the popup was built.
        updateColorCircles(drawingController.getInstrument() != HAInstrumentEnum.RECTANGLE, colorPickerPopup.getContentView());
        // Opens below the anchor, which is the color picker button passed in from the click
        // listener.
        colorPickerPopup.showAsDropDown(anchor);
    }

    // --------------------------------------------------------------------
    // Set solid or pastel images on the color picker circles
    // --------------------------------------------------------------------
    private void updateColorCircles(boolean isSolid, View view) {

        ((ImageView) view.findViewById(R.id.ha_color_pick_btn_red)).setImageResource(isSolid ? R.drawable.ha_red_circle : R.drawable.ha_pastel_red_circle);
        ((ImageView) view.findViewById(R.id.ha_color_pick_btn_violet)).setImageResource(isSolid ? R.drawable.ha_violet_circle : R.drawable.ha_pastel_violet_circle);
        ((ImageView) view.findViewById(R.id.ha_color_pick_btn_blue)).setImageResource(isSolid ? R.drawable.ha_blue_circle : R.drawable.ha_pastel_blue_circle);
        ((ImageView) view.findViewById(R.id.ha_color_pick_btn_green)).setImageResource(isSolid ? R.drawable.ha_green_circle : R.drawable.ha_pastel_green_circle);
        ((ImageView) view.findViewById(R.id.ha_color_pick_btn_orange)).setImageResource(isSolid ? R.drawable.ha_orange_circle : R.drawable.ha_pastel_orange_circle);
        ((ImageView) view.findViewById(R.id.ha_color_pick_btn_black)).setImageResource(isSolid ? R.drawable.ha_black_circle : R.drawable.ha_pastel_black_circle);
    }

    // --------------------------------------------------------------------
    // Update color picker button image
    // --------------------------------------------------------------------
    private void updateColorButtonImage() {
        // Example: with RECTANGLE active and stroke width 2 the button gets the pastel blue
        // circle; with any other instrument and width 5 it gets the solid black one.
        boolean isSolid = drawingController.getInstrument() != HAInstrumentEnum.RECTANGLE;
        int strokeWidth = drawingController.getStrokeWidth();

        int circleRes = isSolid ? solidColorRes[strokeWidth] : pastelColorRes[strokeWidth];
        colorPickerButton.setImageResource(circleRes);
    }

    // --------------------------------------------------------------------
    // Show or create text tools bar
    // --------------------------------------------------------------------
    private void showTextTools(View anchor) {
        // Built lazily and reused, like the color picker.
        if (textToolsPopup == null) {
            View contentView = ViewUtils.inflaterFor(anchor.getContext()).inflate(R.layout.ha_text_tools, this, false);

            textToolsPopup = ViewUtils.createPopupWindow(contentView);

            final OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the two text instrument ids have this listener; each sets its
                    // instrument before the popup closes.
                    switch (view.getId()) {
                        case R.id.ha_tool_popup_btn_comment:
                            drawingController.setInstrument(HAInstrumentEnum.TEXT_COMMENT);
                            break;

                        case R.id.ha_tool_popup_btn_text:
                            drawingController.setInstrument(HAInstrumentEnum.TEXT_LINE);
                            break;
                    }
                    textToolsPopup.dismiss();
                    // Refreshing after the choice swaps the text button icon to the chosen
                    // instrument and marks it selected.
                    refreshToolState();
                }
            };

            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_comment)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_text)).setOnClickListener(listener);
            onTintChanged();
        }

        textToolsPopup.showAsDropDown(anchor);
    }

    // --------------------------------------------------------------------
    // Show or create drawing tools bar
    // --------------------------------------------------------------------
    private void showDrawingTools(View anchor) {
        // Built on first use and reused until dismissPopups clears it.
        if (drawingToolsPopup == null) {
            View contentView = ViewUtils.inflaterFor(anchor.getContext()).inflate(R.layout.ha_drawing_tools, this, false);
            drawingToolsPopup = ViewUtils.createPopupWindow(contentView);

            final OnClickListener listener = new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Maps the six tool ids to the three pencil widths, underline, arrow and
                    // rectangle instruments.
                    switch (view.getId()) {
                        case R.id.ha_tool_popup_btn_pencil_thin:
                            drawingController.setInstrument(HAInstrumentEnum.LINE_THIN);
                            break;

                        case R.id.ha_tool_popup_btn_pencil_medium:
                            drawingController.setInstrument(HAInstrumentEnum.LINE_MEDIUM);
                            break;

                        case R.id.ha_tool_popup_btn_pencil_thick:
                            drawingController.setInstrument(HAInstrumentEnum.LINE_THICK);
                            break;

                        case R.id.ha_tool_popup_btn_underline:
                            drawingController.setInstrument(HAInstrumentEnum.UNDERLINE);
                            break;

                        case R.id.ha_tool_popup_btn_arrow:
                            drawingController.setInstrument(HAInstrumentEnum.ARROW);
                            break;

                        case R.id.ha_tool_popup_btn_rectangle:
                            drawingController.setInstrument(HAInstrumentEnum.RECTANGLE);
                            break;
                    }
                    drawingToolsPopup.dismiss();
                    // The refresh puts the chosen tool's icon on the drawing button; choosing or
                    // leaving RECTANGLE also switches the color button between pastel and solid
                    // circles.
                    refreshToolState();
                }
            };

            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_pencil_thin)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_pencil_medium)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_pencil_thick)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_arrow)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_rectangle)).setOnClickListener(listener);
            ((ImageButton) contentView.findViewById(R.id.ha_tool_popup_btn_underline)).setOnClickListener(listener);
        }

        drawingToolsPopup.showAsDropDown(anchor);
    }

    // --------------------------------------------------------------------
    // Update buttons' selection and images for the current instrument
    // --------------------------------------------------------------------
    private void refreshToolState() {
        // Requires drawingController to be set; the instrument read here decides which single
        // button ends up selected.
        HAInstrumentEnum haie = drawingController.getInstrument();
        // All four selections are cleared first, so only one button is selected afterwards. Icons
        // are not reset, so the drawing and text buttons keep the last sub-tool icon they showed.
        clearSelection();

        switch (haie) {
            case NAVIGATION:
                navigationButton.setSelected(true);
                break;

            // Every drawing instrument puts its own icon on the drawing button, so the bar shows
            // which pencil, arrow, underline or rectangle is active.
            case LINE_THIN:
                drawingToolButton.setImageResource(haie.getIconRes());
                drawingToolButton.setSelected(true);
                break;

            case LINE_MEDIUM:
                drawingToolButton.setImageResource(haie.getIconRes());
                drawingToolButton.setSelected(true);
                break;

            case LINE_THICK:
                drawingToolButton.setImageResource(haie.getIconRes());
                drawingToolButton.setSelected(true);
                break;

            case ARROW:
                drawingToolButton.setImageResource(haie.getIconRes());
                drawingToolButton.setSelected(true);
                break;

            case RECTANGLE:
                drawingToolButton.setImageResource(haie.getIconRes());
                drawingToolButton.setSelected(true);
                break;

            case UNDERLINE:
                drawingToolButton.setImageResource(haie.getIconRes());
                drawingToolButton.setSelected(true);
                break;

            // Both text instruments do the same for the text button; navigation and eraser only
            // get selected, and their icons never change.
            case TEXT_LINE:
                textToolButton.setImageResource(haie.getIconRes());
                textToolButton.setSelected(true);
                break;

            case TEXT_COMMENT:
                textToolButton.setImageResource(haie.getIconRes());
                textToolButton.setSelected(true);
                break;

            case ERASER:
                eraserButton.setSelected(true);
                break;
        }

        // The color circle depends on the instrument, so it is recomputed on every refresh.
        updateColorButtonImage();
        // Tinting is reapplied after the selection states change.
        onTintChanged();
    }

    // --------------------------------------------------------------------
    // Clear selection states
    // --------------------------------------------------------------------
    private void clearSelection() {
        // The color picker button is not touched here, since refreshToolState never selects it.
        drawingToolButton.setSelected(false);
        navigationButton.setSelected(false);
        textToolButton.setSelected(false);
        eraserButton.setSelected(false);
    }

    // --------------------------------------------------------------------
    // Click listener for main buttons
    // --------------------------------------------------------------------
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            ViewUtils.hideKeyboard(HAInstrumentBarView.this);

            // Navigation and eraser switch the instrument immediately; the other three only open a
            // popup, whose own listener later sets the instrument.
            switch (view.getId()) {
                case R.id.imageButton_ha_navigation:
                    drawingController.setInstrument(HAInstrumentEnum.NAVIGATION);
                    break;

                case R.id.imageButton_ha_drawing_tool:
                    showDrawingTools(view);
                    break;

                case R.id.imageButton_ha_text_tool:
                    showTextTools(view);
                    break;

                case R.id.imageButton_ha_color_picker:
                    showColorPicker(view);
                    break;

                case R.id.imageButton_ha_eraser:
                    drawingController.setInstrument(HAInstrumentEnum.ERASER);
                    break;
            }
            // Runs after every main-button click; for the popup buttons the instrument has not
            // changed yet, so this only re-applies the current state.
            refreshToolState();
        }
    };

    // --------------------------------------------------------------------
    // Long click listener for main buttons
    // --------------------------------------------------------------------
    private OnLongClickListener longClickListener = new OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            // Returning true consumes the long press, so Android does not also deliver a click to
            // the button.
            DeviceUtils.showToastAboveView(view);
            return true;
        }
    };



    /**
     * Called once from the constructor after inflation; all five buttons share the two listeners
     * and are told apart by view id.
     */
    private void bindViews() {
        drawingToolButton = (ImageButton) findViewById(R.id.imageButton_ha_drawing_tool);
        navigationButton = (ImageButton) findViewById(R.id.imageButton_ha_navigation);
        textToolButton = (ImageButton) findViewById(R.id.imageButton_ha_text_tool);
        eraserButton = (ImageButton) findViewById(R.id.imageButton_ha_eraser);
        colorPickerButton = (ImageButton) findViewById(R.id.imageButton_ha_color_picker);

        // The padding is scaled from the action bar height, and onConfigurationChanged applies it
        // again after a configuration change.
        ViewUtils.setPaddingFromActionBar(0.2f, colorPickerButton);

        drawingToolButton.setOnClickListener(clickListener);
        textToolButton.setOnClickListener(clickListener);
        eraserButton.setOnClickListener(clickListener);
        navigationButton.setOnClickListener(clickListener);
        colorPickerButton.setOnClickListener(clickListener);

        drawingToolButton.setOnLongClickListener(longClickListener);
        textToolButton.setOnLongClickListener(longClickListener);
        eraserButton.setOnLongClickListener(longClickListener);
        navigationButton.setOnLongClickListener(longClickListener);
        colorPickerButton.setOnLongClickListener(longClickListener);

        onTintChanged();
    }

    // --------------------------------------------------------------------
    // Bind drawing controller
    // --------------------------------------------------------------------
    public void setDrawingController(AnnotationEditor drawingController) {
        // Storing the editor and refreshing straight away makes the bar reflect the editor's
        // current instrument and color before the user touches anything.
        this.drawingController = drawingController;
        refreshToolState();
    }

    // --------------------------------------------------------------------
    // Dismiss popups
    // --------------------------------------------------------------------
    private void dismissPopups() {
        // Dispose previous popups so that new ones are created on next use
        if (colorPickerPopup != null) {
            // Dismissing before nulling closes a popup that is on screen; dropping the reference
            // alone would leave it showing with no way to close it from here.
            colorPickerPopup.dismiss();
            colorPickerPopup = null;
        }

        if (drawingToolsPopup != null) {
            drawingToolsPopup.dismiss();
            drawingToolsPopup = null;
        }

        if (textToolsPopup != null) {
            textToolsPopup.dismiss();
            textToolsPopup = null;
        }
    }
}
