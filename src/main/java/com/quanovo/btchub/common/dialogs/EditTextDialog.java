/*
 * Collects a title, preset text, hint and OK action through setters, then on show() builds a
 * HubAlertDialog holding a single-line EditText with OK and Cancel buttons. The setters only store
 * values, so they must be called before show() to take effect. The dialog registers this object
 * for tint changes, which retints the EditText background with the accent colour. getText reads
 * whatever the user typed once the dialog exists.
 */
package com.quanovo.btchub.common.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputType;
import android.widget.EditText;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

public class EditTextDialog implements TintChangeListener
{
    private Context mContext;

    private int titleResId;
    private String text, hint;
    private Runnable positiveAction, negativeAction;
    /**
     * Created anew by each createDialog call and null until show() has run.
     */
    private EditText editText;

    public EditTextDialog(Context context)
    {
        mContext = context;
    }

    public void setTitle(int resId)
    {
        titleResId = resId;
    }

    /**
     * Requires show() to have been called first, since editText is null before that. It returns
     * the live Editable, so reading it inside positiveAction gives the user's current input.
     */
    public Editable getText()
    {
        return editText.getText();
    }

    public void setText(int resId)
    {
        // The resource is resolved immediately with the constructor's context, so later changes to
        // that resource are not picked up.
        text = mContext.getString(resId);
    }

    public void setText(String string)
    {
        text = string;
    }

    public void setHint(int resId)
    {
        hint = mContext.getString(resId);
    }

    public void setPositiveAction(Runnable action)
    {
        positiveAction = action;
    }

    private HubAlertDialog createDialog()
    {
        int padding = mContext.getResources().getDimensionPixelSize(R.dimen.frag_side_padding_small);
        HubAlertDialog dialog = new HubAlertDialog(mContext);

        dialog.setTitle(titleResId);

        editText = new EditText(mContext);
        editText.setSingleLine();
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        editText.setHint(hint);
        editText.setText(text);
        // Selecting the preset text lets the first keystroke replace it instead of appending to
        // it.
        editText.selectAll();

        // Padding of frag_side_padding_small on all four sides keeps the field off the dialog
        // edges.
        dialog.setView(editText, padding, padding, padding, padding);

        dialog.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (positiveAction != null)
                        {
                            positiveAction.run();
                        }
                    }
                });

        dialog.setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (negativeAction != null)
                        {
                            negativeAction.run();
                        }
                    }
                });

        // Registers onTintChanged, so the EditText built above is retinted when HubAlertDialog
        // reports a tint change.
        dialog.setChildTintChanged(this);

        return dialog;
    }

    @Override
    public void onTintChanged()
    {
        // update edittext background
        ColorTinter.getInstance().tintEditText(editText);
    }

    public void show()
    {
        // Each call builds a new dialog and EditText, so values set between calls apply to the
        // next show.
        createDialog().show();
    }
}
