// Stand-in for Twitter Kit's TweetComposer: shows the text in the web tweet page through any browser.
package com.twitter.sdk.android.tweetcomposer;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

public class TweetComposer {

    public static class Builder {
        private final Context context;
        private String text = "";

        public Builder(Context context) {
            this.context = context;
        }

        public Builder text(String text) {
            this.text = text;
            return this;
        }

        /**
         * Unlike Twitter Kit, which prefers an installed Twitter app, this always opens the web
         * tweet page.
         */
        public void show() {
            Uri uri = Uri.parse("https://twitter.com/intent/tweet").buildUpon().appendQueryParameter("text", text).build();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            if (!(context instanceof android.app.Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w("TweetComposer", "No app to show " + uri);
            }
        }
    }
}
