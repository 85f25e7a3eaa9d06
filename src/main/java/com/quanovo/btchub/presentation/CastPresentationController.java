/*
 * Mirrors a web page onto secondary displays, either local presentation displays or Cast remote
 * displays, and keeps one Presentation per Display in a shared map. setActive gates onStart and
 * onStop: onStart registers a MediaRouter callback with discovery and shows a
 * SecondScreenPresentation on each presentation display already connected, and onStop undoes all
 * of it. The route callback then starts a Cast remote display session or shows and dismisses local
 * presentations as routes are selected and unselected. PresentationService puts its remote
 * presentation into the same map through registerPresentation, so sendJsMessage and onStop reach
 * it too. Mirror mode turns the app's screen lock off, and leaving it restores the user's timeout.
 */
package com.quanovo.btchub.presentation;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.screenlock.ControlApplication;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.CastDevice;
import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

/**
 * Needs API 17 or higher; canActivate repeats this check at runtime before activation.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
public class CastPresentationController {
    private static final String TAG = CastPresentationController.class.getSimpleName();

    private final Context mContext;
    private final MediaRouter mediaRouter;
    private final MediaRouteSelector routeSelector;
    
    /**
     * One presentation per Display; showPresentation replaces any existing entry for a display
     * instead of stacking a second one.
     */
    private final Map<Display, Presentation> presentations = new HashMap<>();
    /**
     * Only setActive changes this; onStart and onStop do nothing while it is false.
     */
    private boolean active = false;
    private String mUrl;

    /**
     * When true, the screen lock stays disabled while presenting, and onStop leaves it off.
     */
    private boolean mirrorMode;

    public CastPresentationController(String url, Context context) {
        mContext = context;
        mUrl = url;
        
        mediaRouter = MediaRouter.getInstance(mContext);
        // The selector matches Cast routes for the app id plus live audio and live video routes;
        // the route callback sorts routes into the same three groups.
        routeSelector = new MediaRouteSelector.Builder()
        .addControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))
        .addControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)
        .addControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO).build();
    }

    /**
     * Deactivation is always allowed, but activation only when canActivate passes; for example,
     * with a null URL, setActive(true) leaves active false and returns false.
     */
    public boolean setActive(boolean active) {
        if (canActivate() || !active) {
            if (this.active != active) {
                // onStop runs before the flag is cleared because it returns early once active is
                // false.
                if (!active) {
                    onStop();
                }

                this.active = active;

                // onStart likewise runs only after the flag is set, for the same early-return
                // reason.
                if (active) {
                    onStart();
                }
            }
        }
        return this.active;
    }

    public boolean isActivated() {
        return active;
    }

    /**
     * Only a real change toggles the lock, so repeated calls with the same value do nothing.
     */
    public void setMirrorMode(boolean mirrorMode) {
        if (this.mirrorMode != mirrorMode) {
            this.mirrorMode = mirrorMode;
            if (mirrorMode) {
                disableScreenLock();
            } else {
                restoreScreenLock();
            }
        }
    }

    /**
     * The JSON is passed as a script to each SecondScreenPresentation's web view bridge, covering
     * both local and Cast presentations in the map; other Presentation types are skipped.
     */
    public void sendJsMessage(String json) {
        for (Presentation presentation : presentations.values()) {
            if (presentation instanceof SecondScreenPresentation) {
                ((SecondScreenPresentation) presentation).getWebView().getJSBridgeController().runScript(json);
            }
        }
    }

    /**
     * Safe to call from a lifecycle callback while inactive; it returns at once.
     */
    public void onStart() {
        if (!active) {
            return;
        }

        // Requesting discovery lets the route button find Cast devices and live routes while this
        // controller is active.
        mediaRouter.addCallback(routeSelector, routeCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);

        DisplayManager displayManager =
                (DisplayManager) mContext.getSystemService(Context.DISPLAY_SERVICE);
        // Displays already attached get a presentation at once, without waiting for a route to be
        // selected.
        Display[] displays = displayManager.getDisplays(
                DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        for (Display display : displays) {
            showPresentation(display, false);
        }

        // Applies a mirror mode set before activation.
        if (mirrorMode) {
            disableScreenLock();
        }
    }

    /**
     * Tears down in reverse of onStart: stop route updates, unselect the route, stop any Cast
     * session, then dismiss every presentation.
     */
    public void onStop() {
        if (!active) {
            return;
        }
        // Remove the route callback.
        mediaRouter.removeCallback(routeCallback);

        // Unselect the current route.
        mediaRouter.unselect(MediaRouter.UNSELECT_REASON_STOPPED);

        // Stop the remote display service.
        CastRemoteDisplayLocalService.stopService();

        // Dismiss all presentations.
        for (Presentation presentation : presentations.values()) {
            presentation.dismiss();
        }
        // Clears the map directly rather than relying on each presentation's dismiss listener to
        // remove its own entry.
        presentations.clear();

        // In mirror mode the lock stays disabled; it is restored only through
        // setMirrorMode(false).
        if (!mirrorMode) {
            restoreScreenLock();
        }
    }

    /**
     * The menu must contain media_route_menu_item with a MediaRouteButton action view; the item is
     * hidden while inactive, and the selector is set only when it is shown.
     */
    public void bindMenuItem(Menu menu) {
        MenuItem mediaRouteMenuItem = menu.findItem(R.id.media_route_menu_item);
        mediaRouteMenuItem.setVisible(active);

        if (active) {
            MediaRouteButton button = (MediaRouteButton) mediaRouteMenuItem.getActionView();
            button.setRouteSelector(routeSelector);
        }
    }

    /**
     * Lets PresentationService place its remote display presentation in the shared map.
     */
    public void registerPresentation(Display display, Presentation presentation) {
        presentations.put(display, presentation);
    }

    /**
     * Removing an absent display, or null, leaves the map unchanged.
     */
    public void unregisterPresentation(Display display) {
        presentations.remove(display);
    }

    /**
     * All three handlers branch the same way: Cast category first, then live video or audio routes
     * with non-local playback, else log and report to Crashlytics.
     */
    private final MediaRouter.Callback routeCallback = new MediaRouter.Callback() {
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))) {
                // Use the remote display APIs.
                startRemoteDisplay(CastDevice.getFromBundle(route.getExtras()));
            } else if (route.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO) ||
                    route.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)) {
                // Use local live video or audio playback APIs.
                if (route.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                    // Non-local live routes expose the display to present on; a null display is
                    // reported instead of shown.
                    Display presentationDisplay = route.getPresentationDisplay();
                    if (presentationDisplay != null) {
                        showPresentation(presentationDisplay, false);
                    } else {
                        Crashlytics.getInstance().core.logException(
                                new IllegalArgumentException("presentationDisplay null, route: " + route)
                        );
                    }
                }
            } else {
                Log.e(TAG, "Unknown control category " + route);
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("Unknown control category " + route));
            }
        }

        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
            // Mirrors onRouteSelected: a Cast route stops the remote display service, and a live
            // route dismisses the presentation on its display.
            if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))) {
                // Use the remote display APIs.
                CastRemoteDisplayLocalService.stopService();
            } else if (route.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO) ||
                    route.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)) {
                // Use local live video or audio playback APIs.
                if (route.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                    // If the display is null or has no presentation, dismissPresentation does
                    // nothing.
                    dismissPresentation(route.getPresentationDisplay());
                }
            } else {
                Log.e(TAG, "Unknown control category " + route);
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("Unknown control category " + route));
            }
        }

        @Override
        public void onRoutePresentationDisplayChanged(MediaRouter router, MediaRouter.RouteInfo route) {
            // Only live routes are handled here: the presentation is rebuilt on the route's new
            // display.
            if (route.supportsControlCategory(CastMediaControlIntent.categoryForCast("YOUR_CAST_APP_ID"))) {
                // Remote display routes: nothing to do here, the service registers
                // its presentation in onCreatePresentation().
            } else if (route.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_VIDEO) ||
                    route.supportsControlCategory(MediaControlIntent.CATEGORY_LIVE_AUDIO)) {
                // Use local live video or audio playback APIs.
                if (route.getPlaybackType() != MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL) {
                    Display presentationDisplay = route.getPresentationDisplay();
                    if (presentationDisplay != null) {
                        showPresentation(presentationDisplay, false);
                    }
                }
            } else {
                Log.e(TAG, "Unknown control category " + route);
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("Unknown control category " + route));
            }
        }
    };

    /**
     * Starts the Cast remote display service for the chosen device; the presentation itself is
     * created later by PresentationService.
     */
    private void startRemoteDisplay(CastDevice device) {
        Intent notificationIntent = new Intent(mContext, WebActivity.class);
        // The notification opens WebActivity on the same URL that is being presented.
        notificationIntent.setData(Uri.parse(mUrl));
        // CLEAR_TOP with SINGLE_TOP brings back an existing WebActivity instead of stacking a new
        // one.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent notificationPendingIntent = PendingIntent.getActivity(mContext, 0,
                notificationIntent, 0);

        CastRemoteDisplayLocalService.NotificationSettings settings =
                new CastRemoteDisplayLocalService.NotificationSettings.Builder()
                        .setNotificationPendingIntent(notificationPendingIntent).build();

        // Uses the application context so the service does not hold the caller's context.
        CastRemoteDisplayLocalService.startService(mContext.getApplicationContext(),
                PresentationService.class, "YOUR_CAST_APP_ID", device,
                settings, new CastRemoteDisplayLocalService.Callbacks() {
                    @Override
                    public void onRemoteDisplaySessionStarted(CastRemoteDisplayLocalService service) {
                        // Hand the content to present to PresentationService, which creates
                        // the SecondScreenPresentation for the remote display.
                        Bundle launchArgs = new Bundle(1);
                        // PresentationService.onCreatePresentation reads these args and the
                        // controller, so they have to be attached before it builds the
                        // presentation.
                        launchArgs.putString("url", mUrl);
                        
                        PresentationService presentation = ((PresentationService) service);
                        // Link the service's presentation back to this controller
                        presentation.attachController(launchArgs, CastPresentationController.this);
                    }

                    @Override
                    public void onRemoteDisplaySessionError(Status errorReason) {
                        Log.e(TAG, "onRemoteDisplaySessionError: " + errorReason);
                        Crashlytics.getInstance().core.logException(new IllegalArgumentException("onRemoteDisplaySessionError: " + errorReason));
                    }
                }
        );
    }

    /**
     * Local routes and onStart pass false for mirror, so these presentations skip
     * SecondScreenPresentation's window-flag setup, which PresentationService asks for with true.
     */
    private void showPresentation(final Display display, boolean mirror) {
        // An existing presentation on this display is dismissed and dropped first, so the new one
        // replaces it.
        Presentation presentation = presentations.get(display);
        if (presentation != null) {
            // Already showing.
            presentation.dismiss();
            presentations.remove(display);
        }

        Bundle launchArgs = new Bundle(1);
        launchArgs.putString("url", mUrl);
        
        final Presentation secondScreen = new SecondScreenPresentation(launchArgs, display, mContext, mirror);
        // The dismiss listener removes the entry only if it still maps to this instance, so
        // dismissing an old presentation cannot remove its replacement.
        secondScreen.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (presentations.get(display) == secondScreen) {
                    presentations.remove(display);
                }
            }
        });

        // Stored only after show succeeds, so the map never holds a presentation for a display
        // that was removed.
        try {
            secondScreen.show();
            presentations.put(display, secondScreen);
        } catch (WindowManager.InvalidDisplayException ex) {
            // The display was removed; nothing is shown.
        }
    }

    private void dismissPresentation(Display display) {
        Presentation presentation = presentations.get(display);
        if (presentation != null) {
            presentation.dismiss();
            presentations.remove(display);
        }
    }

    /**
     * True only with a non-null URL on API 17 or higher.
     */
    private boolean canActivate() {
        return mUrl != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }
    
    /**
     * Casts the app context to ControlApplication to turn off the lock and the lock on resume.
     */
    private void disableScreenLock() {
        ((ControlApplication) App.getContext()).disableScreenLock(false);
        ((ControlApplication) App.getContext()).setShowLockOnResume(false);
    }

    private void restoreScreenLock() {
        // Re-enables the lock with the user's configured timeout from preferences.
        int time = ConfigurationBundlePreferenceContainer.getInstance().getUserLockScreenTimeout();
        App.getInstance().enableScreenLock(time);
    }
}
