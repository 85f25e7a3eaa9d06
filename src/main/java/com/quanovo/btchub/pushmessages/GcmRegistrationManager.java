package com.quanovo.btchub.pushmessages;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Lazily created singleton that holds the GCM client and the last registration ID obtained in this
 * process.
 */
public class GcmRegistrationManager {
    private static final    String              PROPERTY_REG_ID         = "registration_id";
    private static final    String              PROPERTY_APP_VERSION    = "appVersion";
    final static String TAG  = GcmRegistrationManager.class.getSimpleName();

    private static GcmRegistrationManager instance;
    /**
     * GCM sender ID (the project number from the API Console).
     */
    String senderId         = "YOUR_GCM_SENDER_ID";

    GoogleCloudMessaging    gcm;
    AtomicInteger           attemptCount    = new AtomicInteger();
    Context                 context;
    String                  registrationId;

    private GcmRegistrationManager(){
    }

    public static GcmRegistrationManager getInstance(){
        if(instance == null){
            instance = new GcmRegistrationManager();
        }
        return instance;
    }

    /**
     * Registers only when Play Services are available and no usable stored ID exists. A stored ID
     * from an older app version counts as unusable.
     */
    public void checkAndRegister(Activity activity){
        if(checkPlayServices(activity, true)){
            gcm = GoogleCloudMessaging.getInstance(activity);
            registrationId = getValidRegistrationId(context);
            if(registrationId.isEmpty()){
                register();
            }
        } else {
            Log.i(TAG, "No valid Google Play Services APK found." );
        }
    }

    /**
     * Checks that Google Play Services are available.
     *
     * @param activity
     * @param handleDialog show the error dialog if the error is recoverable
     * @return true if Google Play Services are available
     */
    public boolean checkPlayServices(Activity activity, boolean handleDialog) {
        // A null activity returns false without any check.
        boolean success = false;
        if(activity != null) {
            int resultCode  = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            if (resultCode != ConnectionResult.SUCCESS) {
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    if(handleDialog) {
                        // Recoverable errors show the Play Services dialog (request code 9000)
                        // only if handleDialog is set. Either way the method returns false.
                        GooglePlayServicesUtil.getErrorDialog(resultCode, activity,
                                9000).show();
                    }
                } else {
                    // Unrecoverable errors finish the calling activity.
                    Log.i(TAG, "mContext device is not supported.");
                    activity.finish();
                }
            } else {
                success = true;
            }
        }
        return success;
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code BasePreferences}.
     *
     * @param context application's context.
     * @param registrationId registration ID
     */
    private void storeRegistrationId(Context context, final String registrationId) {
        // The version is saved with the ID so that getValidRegistrationId can spot an app update.
        int version = App.getVersionCode();
        Log.i(TAG, "Saving regId on app version " + version);

        saveRegistrationId(registrationId);
        BasePreferences.getInstance().putInt(PROPERTY_APP_VERSION, version);
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getValidRegistrationId(Context context) {
        String  registrationId = getStoredRegistrationId();

        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            registrationId = "";
        } else {
            // Check if app was updated; if so, it must clear the registration ID
            // since the existing regID is not guaranteed to work with the new
            // app version.
            int registeredVersion = BasePreferences.getInstance().getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = App.getVersionCode();
            // A missing saved version reads as Integer.MIN_VALUE, which no positive versionCode
            // matches. It is treated as changed.
            if (registeredVersion != currentVersion) {
                Log.i(TAG, "App version changed.");
                registrationId  = "";
            }
        }

        return registrationId;
    }

    private void register(){
        // gcm.register blocks on the network, so it runs in doInBackground. On IOException nothing
        // is stored and an error message is returned instead. onRegistered ignores the message.
        new AsyncTask() {
            @Override
            protected void onPostExecute(Object msg) {
                onRegistered((String)msg);
            }

            @Override
            protected String doInBackground(Object[] params) {
                return registerInBackground((Void[])params);
            }

            protected void onRegistered(String msg){
            }

            protected String registerInBackground(Void...params){
                String  msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    registrationId = gcm.register(senderId);
                    msg = "Device registered, registration ID=" + registrationId;

                    // Persist the regID - no need to register again.
                    storeRegistrationId(context, registrationId);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Unregister with GCM
     */
    public static void unregister(){
         try {
             // Failures are only printed. The ID kept in preferences is not cleared here.
             GoogleCloudMessaging.getInstance(App.getContext()).unregister();
         } catch (IOException e) {
             e.printStackTrace();
         }
    }

    /**
     * Gets the current registration ID for application on GCM service from preferences.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    public static String getStoredRegistrationId() {
        // Returns an empty string when nothing was stored. Callers test isEmpty(), never null.
        return BasePreferences.getInstance().getString(PROPERTY_REG_ID, "");
    }

    /**
     * Stored the current registration ID for application on GCM service into preferences.
     */
    private void saveRegistrationId(String regId) {
     BasePreferences.getInstance().putString(PROPERTY_REG_ID,regId);

    }
}
