/*
 * Starts MainActivity with intent extras that pick what it opens: a tab by "tab_id", optionally
 * with "channel_id", a link by "link_id", or a WebFragment named by class together with an args
 * Bundle carrying its URL. Every method builds a fresh explicit intent and starts it from the
 * caller's context. One method only shows a toast.
 */
package com.quanovo.btchub.mainactivity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quanovo.btchub.App;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.fileviewer.WebFragment;

public class MainActivityLauncher {

    public static void openTab(int tabId, Context context) {
        Intent intent = new Intent(context, com.quanovo.btchub.mainactivity.MainActivity.class);
        intent.putExtra("tab_id", tabId);
        context.startActivity(intent);
    }

    /**
     * Same as openTab, with the channel passed as a separate int extra next to the tab id.
     */
    public static void openTabInChannel(int tabId, int channelId, Context context) {
        Intent intent = new Intent(context, com.quanovo.btchub.mainactivity.MainActivity.class);
        intent.putExtra("tab_id", tabId);
        intent.putExtra("channel_id", channelId);
        context.startActivity(intent);
    }

    public static void openLink(int linkId, Context context) {
        Intent intent = new Intent(context, com.quanovo.btchub.mainactivity.MainActivity.class);
        intent.putExtra("link_id", linkId);
        context.startActivity(intent);
    }

    public static void openHomePage(Context context) {
        // The home page is an HTML file from the app's assets, shown through the same WebFragment
        // path as any other URL.
        openWebPage("file:///android_asset/home.html", context);
    }

    public static void openWebPage(String url, Context context) {
        Intent intent = new Intent(context, com.quanovo.btchub.mainactivity.MainActivity.class);
        // Only the fragment's class name is sent, and its arguments travel as a nested Bundle
        // under the FRAGMENT_ARGS key.
        intent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", WebFragment.class.getName());

        Bundle bundle = new Bundle();
        bundle.putString("argUrl", url);
        intent.putExtra("com.quanovo.android.btchub.FRAGMENT_ARGS", bundle);

        context.startActivity(intent);
    }

    /**
     * Uses the application context, so it can be called without an Activity; a null tabId prints
     * as "null" in the message.
     */
    public static void showTabInfoUnavailable(Integer tabId) {
        DeviceUtils.showToast(App.getContext(), "Tab info " + tabId + " not implemented yet");
    }
}
