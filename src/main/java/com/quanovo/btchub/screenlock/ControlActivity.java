package com.quanovo.btchub.screenlock;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.http.HttpResponseCache;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.HubAlertDialog;
import com.quanovo.btchub.common.callbacks.RequestHandler;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.LoginPreferences;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.File;
import java.io.IOException;

/**
 * Base activity for the app. It finishes itself when the user is not logged in, drives the
 * app-wide lock timer from lifecycle and input events, and routes one runtime permission request
 * at a time back to a SizeListener.
 */
public abstract class ControlActivity extends AppCompatActivity implements RequestHandler {
    private static final String TAG = ControlActivity.class.getSimpleName();

    protected ControlApplication getControlApplication(){
        // Assumes the application class is a ControlApplication. Any other application class
        // throws ClassCastException.
        return (ControlApplication) getApplication();
    }

    /**
     * Resets the lock timer when a user is interacting with the app
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Input resets the countdown only while the lock is enabled.
        if (getControlApplication().lockEnabled) {
            getControlApplication().notifyUserInteraction();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.android.a.a.a.B(this).a(this);
    }

    @Override
    public void setContentView(int layoutResID) {
        // The toolbar is looked up after the layout is set, because findViewById needs the content
        // view. Every setContentView variant does this.
        super.setContentView(layoutResID);
        setupToolbar();
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        setupToolbar();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        setupToolbar();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // When not logged in the activity finishes and skips analytics, the HTTP cache and the
        // lock timer.
        if(!LoginPreferences.isLogged()){
            finish();
        }else{
            GoogleAnalytics.getInstance(App.getContext()).reportActivityStart(this);
            installHttpCache();
            // The timeout is in seconds. 0 means no lock, and enableScreenLock also ignores
            // negative values.
            int lockTimeout = ConfigurationBundlePreferenceContainer.getInstance().getUserLockScreenTimeout();
            if (lockTimeout != 0) {
                //start the lockTimer because an activity has started
                getControlApplication().enableScreenLock(lockTimeout);
            }
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        if(getControlApplication().lockEnabled) {
            // If the flag is set, the lock screen is launched instead of resuming the timer. This
            // class never clears the flag.
            if (getControlApplication().showLockOnResume) {
                getControlApplication().launchLockActivity();
            } else {
                getControlApplication().resumeLockTimer();
            }
        }

        com.android.a.a.a.B(this).c(this);
        App.beginActivity();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (getControlApplication().lockEnabled) {
            //pause the lock timer because the app was paused (could have been a screenlock event, or minimizing the app)
            getControlApplication().pauseLockTimer();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Writes buffered cache state to disk on every stop, while the process may still be killed
        // afterwards.
        flushCache();
        GoogleAnalytics.getInstance(App.getContext()).reportActivityStop(this);
        App.endActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        com.android.a.a.a.B(this).b(this);
    }

    /**
     *  Create Toolbar and assign it to this Activity
     */
    private void setupToolbar(){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            // Set the toolbar as the support action bar
            setSupportActionBar(toolbar);
            // Show the up button
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    private void installHttpCache(){
        try {
            // The cache is 10 * 1024 * 1024 = 10,485,760 bytes in cacheDir/https. A failure is
            // only logged, and requests then go uncached.
            HttpResponseCache.install(new File(App.getContext().getCacheDir(), "https"), 10 * 1024 * 1024);
        }catch(IOException e){
            Log.i(TAG, "HTTP response cache installation failed:" + e);
        }
    }

    private void flushCache(){
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if(cache != null){
            cache.flush();
        }
    }

    /** Records the SizeListener that wants to receive the onPermissionResult callback for permissions **/
    private SizeListener permissionReceiver;
    /**
     * Only one request is tracked. A new request overwrites both the receiver and the code.
     */
    private int permissionRequestCode;

    /**
     * Requests a permission, showing a rationale dialog first if required.
     * @return true if the permission is already granted
     */
    @Override
    public boolean handleRequest(final SizeListener receiver, final int requestCode, final String permission, int rationaleStringResourceId){
        // Check if we are still waiting for a permission result which we haven't returned yet.
        // Override it if we have a new permission request
        if (permissionReceiver != null) {
            // A receiver still pending means an earlier request never got a result. That is
            // reported as non-fatal and then overwritten.
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("HubPermissionResultReceiver was not null."));
        }

        permissionRequestCode = requestCode;

        permissionReceiver = receiver;
        boolean permissionGranted = true;
        Log.d(TAG,"Checking permissions " + permission);
        // If the permission is already granted, this returns true and no onPermissionResult call follows.
        if (ContextCompat.checkSelfPermission(this, permission)!= PackageManager.PERMISSION_GRANTED) {
            permissionGranted = false;
            // After the rationale, OK requests the permission. Cancel or dismissing the dialog
            // reports PERMISSION_DENIED straight to the receiver without clearing
            // permissionReceiver.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                Log.d(TAG, "shouldShowRequestPermissionRationale for " + permission + " is TRUE");
                // Show an explanation to the user *asynchronously*; after the user
                // sees the explanation, try again to request the permission.
                HubAlertDialog dialog = AlertDialogs.okCancelDialog(this,
                        getString(rationaleStringResourceId),
                        new Runnable(){
                            @Override
                            public void run() {
                                ActivityCompat.requestPermissions(ControlActivity.this,new String[]{permission},permissionRequestCode);
                            }


                        },new Runnable(){
                            @Override
                            public void run() {
                                receiver.onPermissionResult(permissionRequestCode, PackageManager.PERMISSION_DENIED);
                            }

                        });

                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        receiver.onPermissionResult(permissionRequestCode, PackageManager.PERMISSION_DENIED);
                    }
                });
                dialog.show();

            }
            else {
                // No explanation needed, we can request the permission.
                Log.d(TAG, "Requesting permission " + permission);
                ActivityCompat.requestPermissions(this,new String[]{permission},permissionRequestCode);
            }
        }
        if (permissionGranted) {
            permissionReceiver = null;
        }
        return permissionGranted;
    }

    /**
     * Callback for the result from requesting permissions. This method
     * is invoked for every call on {@link #handleRequest}
     *
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result (an interrupted request) is only logged, and the receiver stays
        // registered.
        if(grantResults == null || grantResults.length == 0){
            Log.d(TAG, "No results received from requesting permission.");
        }else{
            // Results with any other code are ignored. Only the first entry is used, since each
            // request asks for a single permission.
            if(requestCode == permissionRequestCode) {
                Log.d(TAG, "Result received from requesting permission " + permissions[0] + ": " + grantResults[0]);
                if (permissionReceiver != null) {

                    permissionReceiver.onPermissionResult(permissionRequestCode, grantResults[0]);
                    // don't leave this receiver registered since it's for the request only, not all permission responses
                    permissionReceiver = null;
                }
            }
        }

    }

}
