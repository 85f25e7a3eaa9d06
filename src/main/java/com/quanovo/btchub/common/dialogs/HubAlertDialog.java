package com.quanovo.btchub.common.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.View;

import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

/**
 * AlertDialog that re-tints itself through ColorTinter on tint changes and passes each change on
 * to one optional child listener.
 */
public class HubAlertDialog extends android.support.v7.app.AlertDialog implements TintChangeListener
{
    private View mView;
    private TintChangeListener mChildTintChanged;


    public HubAlertDialog(Context context)
    {
        super(context);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered only between onStart and onStop; tint changes while stopped are not received,
        // but onAttachedToWindow applies current colours when shown.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged()
    {
        // this is called if the user changes whatever changable and it will keep the colours
        // on all alerts the same;
        ColorTinter.getInstance().tintAlertDialog(this);
        // pass the change down to the child tint listener
        if(mChildTintChanged != null)
        {
            mChildTintChanged.onTintChanged();
        }
    }

    @Override
    public void setTitle(int resTextId)
    {
        final Resources resources = getContext().getResources();
        setTitle(resources.getString(resTextId));
    }

    public void setMessage(int resTextId)
    {
        setMessage(getContext().getResources().getString(resTextId));
    }

    @Override
    public void show()
    {
        super.show();

    }

    @Override
    public void onAttachedToWindow()
    {
        // Tints once on attach, so the dialog has the current colours before any change event
        // arrives.
        onTintChanged();
    }

    /**
     * Simple quick messge
     */
    public static HubAlertDialog show(Context context, final String title, final String message, boolean cancelable)
    {

        // Shows the dialog at once; a null title or message is left unset rather than set to null.
        final HubAlertDialog rslt = new HubAlertDialog(context);

        if(title != null)
            rslt.setTitle(title);
        if(message != null)
            rslt.setMessage(message);
        rslt.setCancelable(cancelable);
        rslt.show();

        return rslt;
    }

    /**
     * iWhich is one of the DialogInterface.BUTTON_* constants; the resource id is resolved to text
     * before delegating.
     */
    public void setButton(int iWhich, int resTextId, DialogInterface.OnClickListener iOnClick)
    {
        final Resources resources = getContext().getResources();
        setButton(iWhich, resources.getString(resTextId), iOnClick);
    }

    /**
     * Set a listener to be invoked when the user chooses the neutral button.
     *
     * @param resTextId      The text of the neutral button.
     * @param listener      The {@link android.content.DialogInterface.OnClickListener}
     *                      to use.
     */
    public void setNeutralButton(int resTextId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, resTextId, listener);
    }

    /**
     * Set a listener to be invoked when the user chooses the positive button.
     *
     * @param resTextId      The text of the positive button.
     * @param listener      The {@link android.content.DialogInterface.OnClickListener}
     *                      to use.
     */
    public void setPositiveButton(int resTextId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, resTextId, listener);
    }

    /**
     * Set a listener to be invoked when the user chooses the negative button.
     *
     * @param resTextId      The text of the negative button.
     * @param listener      The {@link android.content.DialogInterface.OnClickListener}
     *                      to use.
     */
    public void setNegativeButton(int resTextId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, resTextId, listener);
    }

    public void setChildTintChanged(TintChangeListener iTintChildTintChanged)
    {
        // Only one child listener is kept: a new one replaces the old, and null removes it.
        mChildTintChanged = iTintChildTintChanged;
    }
}
