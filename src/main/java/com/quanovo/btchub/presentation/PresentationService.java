/*
 * Runs the Cast remote display session and shows a SecondScreenPresentation on the remote display,
 * asking it to apply its window flags. attachController, called when the session starts, supplies
 * the launch args and the controller; onCreatePresentation uses both and registers the
 * presentation in the controller's map. releasePresentation removes that entry, dismisses the
 * presentation, and runs before each new one and on dismissal.
 */
package com.quanovo.btchub.presentation;

import android.annotation.TargetApi;
import android.app.Presentation;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;

/**
 * Cast remote display service that shows a {@link SecondScreenPresentation} on the remote display
 * and registers it with the attached {@link CastPresentationController}.
 */
public class PresentationService extends CastRemoteDisplayLocalService {
    private static final String TAG = PresentationService.class.getSimpleName();
    private CastPresentationController controller;
    private Presentation presentation;
    private Display presentationDisplay;
    
    private Bundle launchArgs;
    
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public void onCreatePresentation(Display display) {
        // Drops any previous presentation so the controller's map never holds a stale one.
        releasePresentation();
        
        presentationDisplay = display;
        presentation = new SecondScreenPresentation(launchArgs, display, this, true);
        try {
            presentation.show();
        } catch (WindowManager.InvalidDisplayException ex) {
            Log.e(TAG, "Unable to show presentation, display was removed.", ex);
            // On a failed show the presentation is released and never registered.
            releasePresentation();
            return;
        }
        
        controller.registerPresentation(display, presentation);
    }

    @Override
    public void onDismissPresentation() {
        releasePresentation();
    }

    private void releasePresentation() {
        if (controller != null) {
            // presentationDisplay may still be null here; unregisterPresentation then leaves the
            // map unchanged.
            controller.unregisterPresentation(presentationDisplay);
        }
        
        if (presentation != null) {
            presentation.dismiss();
            presentation = null;
            presentationDisplay = null;
        }
    }
    
    public void attachController(Bundle launchArgs, CastPresentationController controller) {
        this.launchArgs = launchArgs;
        this.controller = controller;
    }
}
