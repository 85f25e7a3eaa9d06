/*
 * Recolours views, drawables, menus and dialogs with the app's accent colour. That colour is read
 * on each call from the tint colour preference, with the signin_color resource as fallback.
 * Stateful tints go through buildColorStateList, which maps chosen view states to the accent and
 * every other state to a default colour, and are then applied to a DrawableCompat wrapper. Flat
 * tints use setTint or a PorterDuff colour filter instead. Methods that wrap a drawable set the
 * returned wrapper back on the view, because it can be a different object from the original.
 */
package com.quanovo.btchub.common.tint;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.support.design.widget.TabLayout;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;

import java.util.ArrayList;

public class ColorTinter
{
    public static final String TAG = ColorTinter.class.getSimpleName();

    /**
     * States painted in the accent by default: activated, selected, pressed or focused. Any other
     * state falls to the caller's default colour.
     */
    private static final int[][] tintStates = new int[][] {
            new int[] { android.R.attr.state_activated },
            new int[] { android.R.attr.state_selected },
            new int[] { android.R.attr.state_pressed },
            new int[] { android.R.attr.state_focused }
    };

    private static ColorTinter instance = null;

    /**
     * Creates the instance on first use; later calls return the same object.
     */
    public static ColorTinter getInstance()
    {
        if (instance == null)
        {
            instance = new ColorTinter();
        }

        return instance;
    }

    private ColorTinter()
    {
    }

    /**
     * Read fresh on each call, so a changed preference only affects views tinted afterwards.
     * Color.parseColor throws IllegalArgumentException for a string it cannot parse.
     */
    public int getAccentColor()
    {
        String colorStr = ConfigurationBundlePreferenceContainer.getInstance().getTintColour();

        return colorStr != null ? Color.parseColor(colorStr) :
                App.getContext().getResources().getColor(R.color.signin_color);
    }

    /**
     * Copies each state set and pairs it with the accent, then appends an empty state set paired
     * with defaultColor. ColorStateList takes the first matching entry and the empty set matches
     * anything, so it must stay last. With tintStates this gives five entries: four accent and one
     * default.
     */
    private ColorStateList buildColorStateList(int[][] states, int defaultColor)
    {
        int[][] finalStates = new int[states.length + 1][];
        int[] finalColors = new int[states.length + 1];
        int accentColor = getAccentColor();

        for (int i = 0; i < states.length; i++)
        {
            final int states_length = states[i].length;
            finalStates[i] = new int[states_length];
            System.arraycopy(states[i], 0, finalStates[i], 0, states_length);
            finalColors[i] = accentColor;
        }
        finalStates[states.length] = new int[0];
        finalColors[states.length] = defaultColor;

        return new ColorStateList(finalStates, finalColors);
    }

    /**
     * Callers must use the returned drawable, since wrap may return a new wrapper object.
     */
    private Drawable applyTintList(Drawable drawable, ColorStateList tintList)
    {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTintList(drawable, tintList);

        return drawable;
    }

    public Drawable tintDrawable(Drawable drawable, int defaultColor)
    {
        return tintDrawableStates(drawable, tintStates, defaultColor);
    }

    /**
     * Applies one tint for every state, unlike the state-dependent list that tintDrawable uses.
     */
    public Drawable tintDrawableAccent(Drawable drawable)
    {
        drawable = DrawableCompat.wrap(drawable);
        DrawableCompat.setTint(drawable, getAccentColor());

        return drawable;
    }

    public Drawable tintDrawableStates(Drawable drawable, int[][] states, int defaultColor)
    {
        ColorStateList colorList = buildColorStateList(states, defaultColor);

        return applyTintList(drawable, colorList);
    }

    /**
     * The share item's icon is colour-filtered in place instead of being replaced by a wrapped
     * drawable. Items without an icon are left alone.
     */
    public void tintMenuItem(MenuItem menuItem)
    {
        Drawable drawable = menuItem.getIcon();
        int accentColor = getAccentColor();

        if (drawable != null) {
            if (menuItem.getItemId() == R.id.menuItem_share)
                drawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
            else
                menuItem.setIcon(tintDrawableAccent(drawable));
        }
    }

    public void tintMenu(Menu menu)
    {
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem curItem = menu.getItem(i);

            tintMenuItem(curItem);
        }
    }

    public void tintTextAll(TextView textView)
    {
        tintTextAndDrawables(textView, true, tintStates);
    }

    public void tintTextAllStates(TextView textView, int[][] states)
    {
        tintTextAndDrawables(textView, true, states);
    }

    /**
     * Null states force the flat accent branch in tintTextAndDrawables, whatever the text colours
     * were before.
     */
    public void tintTextColor(TextView textView)
    {
        tintTextAndDrawables(textView, false, (int[][]) null);
    }

    public void tintTextStateColor(TextView textView)
    {
        tintTextAndDrawables(textView, false, tintStates);
    }

    /**
     * With states given and stateful text colours, the listed states get the accent and all others
     * keep the current default text colour; otherwise the text becomes plain accent. Compound
     * drawables always use the class tintStates, whatever the states argument is, with the old
     * default text colour as fallback.
     */
    public void tintTextAndDrawables(TextView textView, boolean includeDrawables, int[][] states)
    {
        int accentColor = getAccentColor();
        ColorStateList textColorStateList = textView.getTextColors();
        // Captured before setTextColor replaces the list, so it holds the original default colour.
        int defaultColorStateList = textColorStateList.getDefaultColor();

        if (states != null && textColorStateList.isStateful())
        {
            textView.setTextColor(buildColorStateList(states, defaultColorStateList));
        }
        else
        {
            textView.setTextColor(accentColor);
        }

        if (includeDrawables)
        {
            Drawable[] drawables = textView.getCompoundDrawables();

            for (int i = 0; i < drawables.length; i++)
            {
                if (drawables[i] != null)
                {
                    drawables[i] = tintDrawable(drawables[i], defaultColorStateList);
                }
            }
            // getCompoundDrawables returns left, top, right and bottom in that order. Re-setting
            // them with intrinsic bounds gives the wrapped drawables a size.
            textView.setCompoundDrawablesWithIntrinsicBounds(
                    drawables[0], drawables[1], drawables[2], drawables[3]);
        }
    }

    /**
     * Accent only while selected and gray_medium_light otherwise. The local tintStates hides the
     * class field of the same name.
     */
    public void tintPressedImageButton(ImageButton imageButton)
    {
        Drawable drawable = imageButton.getDrawable();

        if (drawable == null)
        {
            return;
        }

        final int[][] tintStates = new int[][]{new int[]{android.R.attr.state_selected}};
        final int defaultColor = App.getContext().getResources().getColor(R.color.gray_medium_light);

        imageButton.setImageDrawable(tintDrawableStates(drawable, tintStates, defaultColor));
    }

    public void tintImageButton(ImageButton imageButton)
    {
        Drawable drawable = imageButton.getDrawable();

        if (drawable == null)
        {
            return;
        }

        imageButton.setImageDrawable(tintDrawableAccent(drawable));
    }

    public void tintImageView(ImageView imageView)
    {
        Drawable drawable = imageView.getDrawable();

        if (drawable == null)
        {
            return;
        }

        // mutate() gives this drawable its own state, so tinting does not recolour other views
        // that show the same resource.
        imageView.setImageDrawable(tintDrawableAccent(drawable.mutate()));
    }

    public void tintDisabledImageButton(ImageButton imageButton)
    {
        Drawable drawable = imageButton.getDrawable();

        if (drawable == null)
        {
            return;
        }

        // A negative attribute means the state must be absent. The accent therefore applies only
        // when the button is neither selected nor pressed, and gray_dark applies otherwise.
        final int[][] tintStates = new int[][]{
                new int[]{-android.R.attr.state_selected, -android.R.attr.state_pressed}};
        final int defaultColor = App.getContext().getResources().getColor(R.color.gray_dark);

        imageButton.setImageDrawable(tintDrawableStates(drawable, tintStates, defaultColor));
    }

    /**
     * Each id is looked up under parentView and treated as a TextView, which gets both text and
     * compound drawable tinting.
     */
    public void tintTextViews(View parentView, int[] ids)
    {
        for (int i : ids)
        {
            TextView textView = (TextView) parentView.findViewById(i);
            tintTextAll(textView);
        }
    }

    public void tintButton(Button button)
    {
        tintTextAll(button);
    }

    /**
     * Only the progress layer of a layered drawable is filtered, so background and secondary
     * layers keep their colours. The indeterminate drawable is filtered too when present.
     */
    public void tintProgressBar(ProgressBar progressBar)
    {
        int accentColor = getAccentColor();
        Drawable progressDrawable = progressBar.getProgressDrawable();

        if (progressDrawable instanceof LayerDrawable)
        {
            ((LayerDrawable) progressDrawable).findDrawableByLayerId(android.R.id.progress).
                    setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
        if (indeterminateDrawable != null)
        {
            indeterminateDrawable.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Null input is ignored. The wrapped background must be set back because wrap may return a new
     * object, and invalidate() forces a redraw with it.
     */
    public void tintEditText(EditText editText)
    {
        if (editText != null)
        {
            Drawable drawable = tintDrawableAccent(editText.getBackground());

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                editText.setBackground(drawable);
            }
            else
            {
                editText.setBackgroundDrawable(drawable);
            }

            editText.invalidate();
        }
    }

    public void tintSpinner(Spinner spinner)
    {
        Drawable drawable = spinner.getBackground();
        // The filter changes the existing background in place; setting it back reattaches it to
        // the spinner.
        drawable.setColorFilter(getAccentColor(), PorterDuff.Mode.SRC_IN);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            spinner.setBackground(drawable);
        }
        else
        {
            spinner.setBackgroundDrawable(drawable);
        }
    }

    /**
     * Accent when checked and gray_medium when unchecked. The check box, radio and checked-text
     * helpers all use this.
     */
    private Drawable tintCheckedDrawable(Drawable checkDrawable)
    {
        final int[][] tintStates = new int[][]{new int[]{android.R.attr.state_checked}};
        final int defaultColor = App.getContext().getResources().getColor(R.color.gray_medium);

        return tintDrawableStates(checkDrawable, tintStates, defaultColor);
    }

    public void tintCheckedTextView(CheckedTextView ctv)
    {
        Drawable checkDrawable;
        // From Jelly Bean on, the view's own check mark is used. Earlier versions fall back to the
        // theme's multiple-choice indicator, and the TypedArray is recycled once the drawable is
        // read.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            checkDrawable = ctv.getCheckMarkDrawable();
        }
        else
        {
            int[] attrs = new int[]{android.R.attr.listChoiceIndicatorMultiple};
            TypedArray typedArray = ctv.getContext().obtainStyledAttributes(attrs);

            checkDrawable = typedArray.getDrawable(0);
            typedArray.recycle();
        }

        if (checkDrawable != null)
        {
            ctv.setCheckMarkDrawable(tintCheckedDrawable(checkDrawable));
        }
    }

    /**
     * Every child is cast to RadioButton, so the group must hold only RadioButtons. The theme
     * indicator is fetched once per child, which gives each button its own drawable object.
     */
    public void tintRadioGroup(RadioGroup group)
    {
        for (int i = 0; i < group.getChildCount(); i++)
        {
            RadioButton radio = (RadioButton) group.getChildAt(i);

            int[] attrs = new int[]{android.R.attr.listChoiceIndicatorSingle};
            TypedArray typedArray = group.getContext().obtainStyledAttributes(attrs);
            Drawable checkDrawable = typedArray.getDrawable(0);

            radio.setButtonDrawable(tintCheckedDrawable(checkDrawable));
            typedArray.recycle();
        }
    }

    /**
     * Replaces the check box's button with the theme's multiple-choice indicator, tinted by
     * checked state.
     */
    public void tintCheckBox(CheckBox checkBox)
    {
        int[] attrs = new int[]{android.R.attr.listChoiceIndicatorMultiple};
        TypedArray typedArray = checkBox.getContext().obtainStyledAttributes(attrs);
        Drawable checkDrawable = typedArray.getDrawable(0);
        checkBox.setButtonDrawable(tintCheckedDrawable(checkDrawable));
        typedArray.recycle();
    }

    /**
     * MULTIPLY scales the drawable's colours by the accent: white parts take the accent and black
     * parts stay black, instead of the flat fill that SRC_IN gives.
     */
    public void tintCheckBoxViewMode(CheckBox checkBox)
    {
        Drawable drawable = checkBox.getResources().getDrawable(R.drawable.sel_check_box_view_mode);
        drawable.setColorFilter(getAccentColor(), PorterDuff.Mode.MULTIPLY);

        checkBox.setButtonDrawable(drawable);
    }

    /**
     * Tints the overflow button on every layout pass, and the toolbar title and up arrow once per
     * call.
     */
    public void tintActivity(final Activity activity)
    {
        final ViewGroup decorViewGroup = (ViewGroup) activity.getWindow().getDecorView();

        // The listener is never removed, so it runs again after each global layout of the decor
        // view.
        decorViewGroup.getViewTreeObserver().
                addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
                {
                    @Override
                    public void onGlobalLayout()
                    {
                        ArrayList<View> foundViews = new ArrayList<>();

                        // The overflow button is found because its content description matches the
                        // overflow description string. Only matches that are ImageViews are
                        // retinted.
                        decorViewGroup.findViewsWithText(foundViews,
                                decorViewGroup.getResources().getString(
                                        com.quanovo.btcoffice.R.string.abc_action_menu_overflow_description),
                                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);

                        if(!foundViews.isEmpty())
                        {
                            for(View foundView : foundViews)
                            {
                                if(foundView instanceof ImageView)
                                {
                                    Drawable drawable = ((ImageView) foundView).getDrawable();
                                    ((ImageView) foundView).setImageDrawable(tintDrawableAccent(drawable));
                                }
                            }
                        }
                    }
                });

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            toolbar.setTitleTextColor(getAccentColor());

            if (activity instanceof AppCompatActivity)
            {
                ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
                int displayOptions = actionBar.getDisplayOptions();
                // For AppCompat activities the up arrow is replaced only when home-as-up is on.
                // Other activities always get the tinted arrow.
                if ((displayOptions & ActionBar.DISPLAY_HOME_AS_UP) != 0)
                {
                    Drawable drawable = toolbar.getContext().getResources().
                            getDrawable(com.quanovo.btcoffice.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                    drawable = tintDrawableAccent(drawable);

                    toolbar.setNavigationIcon(drawable);
                }
            } else
            {
                Drawable drawable = toolbar.getContext().getResources().
                        getDrawable(com.quanovo.btcoffice.R.drawable.abc_ic_ab_back_mtrl_am_alpha);
                drawable = tintDrawableAccent(drawable);

                toolbar.setNavigationIcon(drawable);
            }
        }
    }

    /**
     * Recolours the action mode bar's layered background, its title text and the close button;
     * each part is skipped when not found.
     */
    public void tintActionMode(Activity activity)
    {
        ViewGroup actionBarView = (ViewGroup) activity.findViewById(com.quanovo.btcoffice.R.id.action_mode_bar);

        if (actionBarView != null)
        {
            Drawable bg = actionBarView.getBackground();
            // Only layer index 1 is filtered, and a background that is not layered is left as is.
            if (bg instanceof LayerDrawable)
            {
                ((LayerDrawable) bg).getDrawable(1).setColorFilter(getAccentColor(), PorterDuff.Mode.SRC_IN);
            }

            TextView titleText = (TextView) actionBarView.findViewById(com.quanovo.btcoffice.R.id.action_bar_title);
            if (titleText != null)
            {
                titleText.setTextColor(getAccentColor());
            }
        }

        View closeBtn = activity.findViewById(com.quanovo.btcoffice.R.id.action_mode_close_button);
        if(closeBtn != null && closeBtn instanceof ImageView)
        {
            // tintImageView mutates the drawable first, so other users of the close icon resource
            // keep their colour.
            tintImageView((ImageView)closeBtn);
        }
    }

    /**
     * getButton can return null, for example for a button that was never set. Each button is
     * checked, and those present get accent text.
     */
    public void tintAlertDialog(AlertDialog alertDialog)
    {
        Button okBtn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button cancelBtn = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        Button dontBtn = alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);

        if(okBtn != null)
            okBtn.setTextColor(getAccentColor());

        if(cancelBtn != null)
            cancelBtn.setTextColor(getAccentColor());

        if(dontBtn != null)
            dontBtn.setTextColor(getAccentColor());
    }

    /**
     * Filters the progress layer and the thumb with SRC_IN. The thumb comes from the view on API
     * 16 and above, otherwise from the SeekBarAppTheme style, and setThumb puts it back.
     */
    public void tintSeekBar(SeekBar seekBar)
    {
        int accent = getAccentColor();
        Drawable progressDrawable = seekBar.getProgressDrawable();

        if (progressDrawable instanceof LayerDrawable)
        {
            ((LayerDrawable) progressDrawable).
                    findDrawableByLayerId(android.R.id.progress).
                            setColorFilter(accent, PorterDuff.Mode.SRC_IN);
        }

        Drawable thumb;

        if (Build.VERSION.SDK_INT >= 16)
        {
            thumb = seekBar.getThumb();
        }
        else
        {
            int[] attrs = new int[] { android.R.attr.thumb };
            TypedArray typedArray = seekBar.getContext().obtainStyledAttributes(
                    R.style.SeekBarAppTheme, attrs);

            thumb = typedArray.getDrawable(0);
            typedArray.recycle();
        }

        if (thumb != null)
        {
            thumb.setColorFilter(accent, PorterDuff.Mode.SRC_IN);
            seekBar.setThumb(thumb);
        }
    }

    public void tintImageViewOverlay(ImageView imageView)
    {
        // SRC_ATOP paints the accent only over the image's non-transparent pixels, keeping its
        // outline.
        imageView.setColorFilter(getAccentColor(), PorterDuff.Mode.SRC_ATOP);
    }

    /**
     * Removing the filter undoes tintImageViewOverlay.
     */
    public void clearImageViewTint(ImageView imageView)
    {
        imageView.setColorFilter(null);
    }

    /**
     * Only the selected-tab indicator changes; tab text colours are left untouched.
     */
    public void tintTabLayout(TabLayout tabLayout)
    {
        int accentColor = getAccentColor();
        tabLayout.setSelectedTabIndicatorColor(accentColor);
    }
}
