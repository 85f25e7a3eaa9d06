/*
 * Wraps a ProgressHubDialog in a retained, non-cancelable DialogFragment whose message is a string
 * resource id taken from the arguments.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;

public class ProgressDialogFragment extends DialogFragment {
    public final static String TAG = ProgressDialogFragment.class.getSimpleName();
    private final static String ARG_MSG = "arg_msg";

    /**
     * msg is a string resource id that getString resolves in onCreateDialog; any bundle passed to
     * newInstance must carry it under ARG_MSG.
     */
    public static ProgressDialogFragment newInstanceWithMessage(int msg) {
        Bundle args = new Bundle();
        args.putInt(ARG_MSG, msg);
        return newInstance(args);
    }

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment res = new ProgressDialogFragment();
        res.setArguments(args);
        res.setCancelable(false);
        res.setRetainInstance(true);
        return res;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressHubDialog pd = new ProgressHubDialog(getActivity());
        pd.setMessage(getString(getArguments().getInt(ARG_MSG)));
        pd.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the back key so it cannot close the dialog; all other keys pass
                // through.
                return keyCode == KeyEvent.KEYCODE_BACK;
            }
        });
        return pd;
    }

    @Override
    public void onDestroyView() {
        // Clearing the dismiss message stops the retained dialog from being dismissed when its
        // view is torn down during recreation.
        if (getDialog() != null && getRetainInstance()) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
