/*
 * Takes a broadcast that carries a story id extra and a voice reply collected through RemoteInput,
 * and posts the spoken text as a comment on that story. If the id is missing or the text is empty,
 * the request is logged to Crashlytics and dropped. The network call runs in an AsyncTask so
 * onReceive returns at once.
 */
package com.quanovo.btchub.homescreenwidgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.RemoteInput;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.StoryApis;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.crashlytics.android.Crashlytics;

public class SpeechTextReceiver extends BroadcastReceiver {

    private static final String TAG = SpeechTextReceiver.class.getName();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // -1 stands for a missing extra, and the check below rejects any id of -1 or lower.
        final int storyId = intent.getIntExtra("extra_story_id", -1);
        // If no voice text can be extracted, the text becomes "", which fails the length check.
        final String speechMessageText =  extractSpeechText(intent) != null ? extractSpeechText(intent).toString() : "";

        if(storyId<=-1 || speechMessageText.length()<=0){
            Crashlytics.getInstance().core
                    .logException(new IllegalArgumentException("Add comment by speech failed. storyId "+ storyId +
                    ", speechMessageText " + speechMessageText));
            return;
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The call runs on the AsyncTask's background thread, not on the receiver's main
                // thread.
                ApiResponse2 response2 = StoryApis.addComment(storyId, speechMessageText, -1).execute();
                if (!response2.isSuccess()) {
                    // A failed response is passed to the error handler.
                    ApiErrorHandler.getErrorMessage(context, response2);
                }
                return null;
            }
        }.execute(null,null);
    }

    private CharSequence extractSpeechText(Intent intent) {
        CharSequence speechMessageText=null;
        // Returns null when the intent carries no RemoteInput results. The text is then null as
        // well.
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        if (results != null) {
            speechMessageText = results.getCharSequence("extra_voice_reply");
        }
        return speechMessageText;
    }

}
