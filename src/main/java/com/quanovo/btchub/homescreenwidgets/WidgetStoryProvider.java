/*
 * Configures each story widget with a remote adapter served by WidgetStoryService, an empty-state
 * label, and a broadcast template for item clicks. Click broadcasts with OPEN_ACTION open the
 * chosen story in a new task if the crypto key is available, and only refresh the widgets
 * otherwise. From onEnabled to onDisabled one provider instance is registered with CryptoManager.
 * Its unlock and clear callbacks refresh the data of every widget.
 */
package com.quanovo.btchub.homescreenwidgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.crypto.CryptoListener;
import com.quanovo.btchub.common.crypto.CryptoManager;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.story.StoryOpener;

public class WidgetStoryProvider extends AppWidgetProvider implements CryptoListener {
    // The instance registered in onEnabled; each broadcast gets a new provider instance.
    private static WidgetStoryProvider sRegisteredListener;
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // Removes the exact instance that onEnabled registered, because this broadcast is handled
        // by a different instance.
        if (sRegisteredListener != null) {
            CryptoManager.getInstance().removeListener(sRegisteredListener);
            sRegisteredListener = null;
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        sRegisteredListener = this;
        CryptoManager.getInstance().addListener(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.quanovo.android.btchub.storywidget.OPEN_ACTION")) {
            if (!CryptoManager.getInstance().isKeyMissing()) {
                // The value is the story id that the factory placed in each row's fill-in intent.
                // It defaults to 0 if the extra is absent.
                int viewIndex = intent.getIntExtra("com.quanovo.android.btchub.storywidget.EXTRA_ITEM", 0);
                new StoryOpener(viewIndex, context).openInNewTask();
            } else {
                // Without the key the story is not opened, and the widgets only reload their data.
                refreshWidgets();
            }
        }
        // super dispatches the standard widget broadcasts to onUpdate, onEnabled, onDisabled and
        // onDeleted.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            final Intent intent = new Intent(context, WidgetStoryService.class);
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            // Intent equality ignores extras, so putting the intent's own URI into its data keeps
            // the adapter intent for each widget distinct.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            RemoteViews widget = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            widget.setRemoteAdapter(appWidgetId, R.id.stack_view, intent);

            //setup empty view
            ConfigurationBundlePreferenceContainer.CustomNames customNames = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
            // Uses the custom name for stories when one is set, and the default string otherwise.
            widget.setTextViewText(R.id.empty_view,
                    context.getString(R.string.no_entities, customNames != null ? customNames.getStories() : context.getString(R.string.stories)));
            widget.setEmptyView(R.id.stack_view, R.id.empty_view);

            //Click Handler
            final Intent clickToTaskIntent = new Intent(context, WidgetStoryProvider.class);
            clickToTaskIntent.setAction("com.quanovo.android.btchub.storywidget.OPEN_ACTION");
            clickToTaskIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            // Request code 0 with FLAG_UPDATE_CURRENT means every widget shares one PendingIntent,
            // whose extras are replaced with those of the latest widget set up.
            final PendingIntent clickToTaskPendingIntent = PendingIntent.getBroadcast(context, 0, clickToTaskIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Each row's fill-in intent from the factory is merged into this template when the row
            // is tapped.
            widget.setPendingIntentTemplate(R.id.stack_view, clickToTaskPendingIntent);
            appWidgetManager.updateAppWidget(appWidgetId, widget);
        }

        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    @Override
    public void onCleared() {
        refreshWidgets();
    }

    @Override
    public void onUnlocked() {
        refreshWidgets();
    }

    private void refreshWidgets() {
        Context context = App.getContext();
        final AppWidgetManager mgr = AppWidgetManager.getInstance(context);
        final ComponentName cn = new ComponentName(context, WidgetStoryProvider.class);
        // Targets every widget id of this provider, which makes each factory's onDataSetChanged
        // run.
        mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn), R.id.stack_view);
    }
}
