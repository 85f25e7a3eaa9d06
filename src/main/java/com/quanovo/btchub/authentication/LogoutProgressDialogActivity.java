/*
 * Shows logout progress as a dialog that cannot be dismissed: it starts the LogoutManager logout
 * on creation and ignores outside touches and Back.
 */
package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.os.Bundle;

public class LogoutProgressDialogActivity extends Activity
{
    public static final String TAG = LogoutProgressDialogActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setFinishOnTouchOutside(false);
        LogoutManager.getInstance().logoutWithProgress(this);
    }

    @Override
    public void onBackPressed() { }

}
