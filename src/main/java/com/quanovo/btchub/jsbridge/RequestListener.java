/*
 * Implemented by the hosting activity to learn when a request starts and finishes waiting on an
 * activity result.
 */
package com.quanovo.btchub.jsbridge;

import com.quanovo.btchub.common.callbacks.ActivityResultHandler;

public interface RequestListener {
    void onRequestStarted(ActivityResultHandler request);
    void onRequestFinished(ActivityResultHandler request);
}
