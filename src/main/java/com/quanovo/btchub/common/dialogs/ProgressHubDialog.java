/*
 * An AlertDialog whose whole body is an inflated progress layout with an accent-tinted
 * ProgressBar. Its setMessage and setTitle write into that layout's own TextViews instead of the
 * standard dialog text. createWaitDialog returns an unshown, non-cancelable please-wait dialog
 * that also swallows the back key. showProgressDialog builds, configures and shows a dialog in a
 * single call.
 */
package com.quanovo.btchub.common.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class ProgressHubDialog extends AlertDialog
{
    /**
     * Root of the inflated layout; every text setter looks up its target view here.
     */
    private View mView;

    public static ProgressHubDialog createWaitDialog(Context context)
    {
        ProgressHubDialog progressDialog = new ProgressHubDialog(context);
        progressDialog.setMessage(context.getString(R.string.please_wait));
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent)
            {
                // Returning true for the back key consumes it, so back cannot close the dialog
                // even apart from setCancelable(false). Every other key returns false and is
                // handled normally.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });

        return progressDialog;
    }

    public ProgressHubDialog(Context context)
    {
        super(context);
        LayoutInflater inflater =
                ViewUtils.withTheme(context, (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        mView = inflater.inflate(R.layout.apptheme_progress_dialog_holo, null);
        ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.progressBar1);
        ColorTinter.getInstance().tintProgressBar(progressBar);
        // Installs the inflated layout as the dialog body, replacing the standard message area.
        setView(mView);
    }

    @Override
    public void setMessage(CharSequence message)
    {
        TextView msg = (TextView) mView.findViewById(R.id.message);
        msg.setText(message);
    }

    @Override
    public void setTitle(CharSequence title)
    {
        // Makes the title panel visible. setMessage never touches this panel, so without setTitle
        // it keeps whatever visibility the layout gives it.
        mView.findViewById(com.quanovo.btcoffice.R.id.topPanel).setVisibility(View.VISIBLE);
        TextView msg = (TextView) mView.findViewById(com.quanovo.btcoffice.R.id.title);
        msg.setText(title);
    }

    @Override
    public void setIcon(int resId)
    {
        // Icons are ignored.
    }

    /**
     * A null title or message leaves that part of the layout as inflated. The dialog is already
     * shown on return, so callers only need to dismiss it.
     */
    public static ProgressHubDialog showProgressDialog(Context context, String title, String message, boolean cancellable)
    {
        ProgressHubDialog dialog = new ProgressHubDialog(context);
        if (title != null)
        {
            dialog.setTitle(title);
        }
        if (message != null)
        {
            dialog.setMessage(message);
        }
        dialog.setCancelable(cancellable);
        dialog.show();

        return dialog;
    }
}
