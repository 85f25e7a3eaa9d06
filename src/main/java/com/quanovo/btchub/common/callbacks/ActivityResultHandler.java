/*
 * Callback contract receiving an activity result, plus the Activity and a RequestListener.
 */
package com.quanovo.btchub.common.callbacks;

import android.app.Activity;
import android.content.Intent;

import com.quanovo.btchub.jsbridge.RequestListener;

public interface ActivityResultHandler {
    public void handleActivityResult(int requestCode, int resultCode, Intent data, Activity activity, RequestListener listener);
}
