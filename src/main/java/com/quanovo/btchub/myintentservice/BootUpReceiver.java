/*
 * Receives broadcasts and does nothing with them, because onReceive has an empty body.
 */
package com.quanovo.btchub.myintentservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootUpReceiver extends BroadcastReceiver{
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
