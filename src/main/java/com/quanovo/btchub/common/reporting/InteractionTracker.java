package com.quanovo.btchub.common.reporting;

import android.os.AsyncTask;

import com.quanovo.btchub.api2.apis.InteractionApis;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Interaction;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Handle recording the time spent between startTracking() and stopTracking() as an {@link Interaction}
 * which is stored locally and uploaded in batches.
 */
public class InteractionTracker {

    private static final String TAG = InteractionTracker.class.getSimpleName();
    private final String  mAction;
    private int objectId = 0;
    private Interaction currentInteraction;

    /**
     * @param action the text representation of the action being interacted with.
     * @param objectId the id which represents the object being interacted with.
     */
    public InteractionTracker(String action, int objectId){
        mAction = action;
        this.objectId = objectId;
    }

    /**
     * Starting while an interaction is running saves the running one first, so two interactions
     * never overlap.
     */
    public void startTracking() {
        // finish an interaction that is still in progress before starting a new one
        if(currentInteraction != null){
            stopTracking();
        }
        currentInteraction = new Interaction(mAction, objectId);
        // Times are stored in whole seconds since the epoch.
        currentInteraction.startTIme = System.currentTimeMillis()/1000;
    }

    public void stopTracking() {
        if(currentInteraction == null) {
            Exception e = new IllegalArgumentException("stopTracking() called without first calling startTracking()");
            Crashlytics.getInstance().core.logException(e);
            e.printStackTrace();
        }
        else {
            currentInteraction.finishTime = System.currentTimeMillis()/1000;
            // Duration is the difference in whole seconds. For example, start 1000 and finish 1062
            // give 62. A visit shorter than one second can give 0.
            currentInteraction.duration = (int)(currentInteraction.finishTime - currentInteraction.startTIme);
            saveInBackground(currentInteraction);
            // Clearing the current interaction makes a second stop log an error instead of saving
            // the same interaction twice.
            currentInteraction = null;
        }
    }

    /**
     * Stop tracking the current interaction and start tracking a new one for the given objectId
     * @param objectId The id for the new interaction which will begin tracking
     */
    public void setObjectId(int objectId) {
        // Saves the interaction for the old id before switching. A new interaction is started even
        // if none was running.
        if(currentInteraction != null) {
            stopTracking();
        }
        this.objectId = objectId;
        startTracking();
    }

    /**
     * Record a singular interaction off the given object. One which does not need duration recording.
     */
    public void recordInstant() {
        // No start time is set here. saveInBackground fills in finishTime with the current time if
        // it is still 0.
        saveInBackground(new Interaction(mAction, objectId));
    }

    /**
     * Stores a single interaction in the background and uploads the pending ones once enough have accumulated.
     * @param interaction The interaction information to record
     */
    private void saveInBackground(Interaction interaction) {
        // The insert and any upload run off the main thread, because uploadPending makes blocking
        // network calls.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                return saveInteraction((Interaction[]) objects);
            }

            protected Void saveInteraction(Interaction... interactions) {
                Interaction i = interactions[0];
                if( i.finishTime == 0) {
                    i.finishTime = System.currentTimeMillis()/1000;
                }
                long insertedRows = insertInteraction(i);
                if (insertedRows > 0) {
                    // An upload is attempted only after a successful insert, and only once
                    // at least UPLOAD_BATCH_SIZE rows are stored.
                    if (HubDataAccess.getInstance().countAll(Interaction.D.URI) >= UPLOAD_BATCH_SIZE) {
                        uploadPending();
                    }
                }
                return null;
            }
        }.execute(new Interaction[]{interaction});
    }

    /**
     * Persists the interaction locally.
     * @return the result of the insert
     */
    private long insertInteraction(Interaction interaction) {
        return HubDataAccess.getInstance().insertInteraction(interaction);
    }

    /**
     * Upload all cached pending interactions to the server for tracking in batches of {@value UPLOAD_BATCH_SIZE}
     */
    private static final int UPLOAD_BATCH_SIZE = 50;
    /**
     * Blocking: runs the network requests on the calling thread, so it must not be called from the
     * main thread.
     */
    public static void uploadPending() {
        // get interactions from the database
        ArrayList<Interaction> interactions = HubDataAccess.getInstance().getInteractions(0,-1);

        if (interactions.size() != 0) {
            // send the interactions in batches, calculate number of batches
            double answer = interactions.size() / (double) UPLOAD_BATCH_SIZE;
            // Example: 120 interactions / 50 = 2.4, rounded up to 3 batches of 50, 50 and 20.
            long batchSendCount = (long) Math.ceil(answer);
            for (int i = 0; i < batchSendCount; i++) {
                List<Interaction> batch = null;
                // The check is strictly greater than. With exactly 100 items, batch 1 goes to the
                // else branch, which still takes items 50 to 99.
                if (interactions.size() > (UPLOAD_BATCH_SIZE * i + UPLOAD_BATCH_SIZE)) {
                    // use a controlled batch size of UPLOAD_BATCH_SIZE to send the data
                    batch = interactions.subList(UPLOAD_BATCH_SIZE * i, UPLOAD_BATCH_SIZE * i + UPLOAD_BATCH_SIZE);
                } else {
                    // send whatever is left because it can not fill the array to batch size
                    batch = interactions.subList(UPLOAD_BATCH_SIZE * i, interactions.size());
                }
                // add all the interactions to send
                JSONArray jsonArray = new JSONArray();
                for (Interaction in : batch) {
                    jsonArray.put(in.toJson());
                }
                // send the JSONArray to the server
                if (InteractionApis.trackInteractions().withActions(jsonArray.toString()).execute().isSuccess()) {
                    // mark that the batch was sent
                    HubDataAccess.getInstance().updateInteractionsSent(batch, 1);
                }
                else {
                    // Batches sent before this one stay marked as sent. This batch and later ones
                    // stay pending for the next call.
                    break; // try again next time this method is called
                }
            }
            // This runs even when the loop stopped on a failed batch.
            HubDataAccess.getInstance().deleteInteractions(null, 1); // delete marked for deletion
        }
    }
}
