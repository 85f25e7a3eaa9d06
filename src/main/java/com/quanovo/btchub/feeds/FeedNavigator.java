/*
 * Starts MainActivity with one extra naming which feeds fragment class to show and another
 * carrying either a feed id or a post id. Both public entry points share one intent builder, so
 * the fragment choice depends on what App reports about tablet landscape at the moment of each
 * call.
 */
package com.quanovo.btchub.feeds;

import android.content.Context;
import android.content.Intent;

import com.quanovo.btchub.App;
import com.quanovo.btchub.mainactivity.MainActivity;

public class FeedNavigator {

    public static void openFeed(int feedId, Context context) {
        Intent intent = buildIntent(context);
        intent.putExtra("com.quanovo.android.btchub.FEED_ID", feedId);

        context.startActivity(intent);
    }

    public static void openPost(int postId, Context context) {
        Intent intent = buildIntent(context);
        intent.putExtra("com.quanovo.android.btchub.POST_ID", postId);
        context.startActivity(intent);
    }

    private static Intent buildIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        // Evaluated on every call rather than stored, so two calls made in different orientations
        // can pick different fragment classes.
        boolean isTablet  =  App.isTabletLandscape();

        if(isTablet)
        {
            intent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", FeedsFragmentTablet.class.getName());
        }
        else
        {
            intent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", FeedsFragmentSmartphone.class.getName());
        }
        return intent;
    }
}
