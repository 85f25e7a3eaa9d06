package com.quanovo.btchub.authentication;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Where a sign-out lands, on a cleared task: it opens the sign-in screen in a fresh task.
 */
public class EmptyActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
