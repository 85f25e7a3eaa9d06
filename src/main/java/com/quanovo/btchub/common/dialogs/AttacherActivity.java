/*
 * Launches the intent passed in the extra_intent_to_launch extra, if one is present, and then
 * finishes at once, so this activity serves only as a pass-through start point.
 */
package com.quanovo.btchub.common.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class AttacherActivity extends Activity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intentToLaunch = getIntent().getParcelableExtra("extra_intent_to_launch");
        if(intentToLaunch != null)
            startActivity(intentToLaunch);
        finish();
    }

}
