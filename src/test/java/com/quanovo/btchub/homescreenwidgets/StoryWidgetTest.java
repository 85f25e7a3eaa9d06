/*
 * Puts the story widget on Robolectric's AppWidgetManager and checks it in three steps: the empty
 * text before any data, then the rows the widget's RemoteViewsService builds once the signed-in
 * app has run its pending work, and last that the widget provider turns an open broadcast into a
 * StoryActivity start. The row factory is driven by hand through onCreate and onDataSetChanged, as
 * a launcher would, and its count is polled until three rows are there.
 */
package com.quanovo.btchub.homescreenwidgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.story.StoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class StoryWidgetTest extends HubTestCase
{
    @Test
    public void widgetListsTheNewestStoriesOfOthersAndOpensTheTappedOne() throws Exception
    {
        signIn("alice@example.com", "alice2026");
        Application app = RuntimeEnvironment.getApplication();
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(manager).createWidget(WidgetStoryProvider.class, R.layout.widget_layout);
        // The server's custom name for stories.
        assertEquals("No Stories", ((TextView) shadowOf(manager).getViewFor(widgetId).findViewById(R.id.empty_view)).getText().toString());

        host.run();

        // The service is built with the widget id in its intent, as a widget binding to it would
        // send.
        Intent bind = new Intent(app, WidgetStoryService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        final RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetStoryService.class, bind).create().get().onGetViewFactory(bind);
        rows.onCreate();
        rows.onDataSetChanged();
        // Three rows are expected, and the first, Web site, is the newest story not written by the
        // signed-in user.
        waitFor(() -> rows.getCount() == 3);
        View first = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Web site", ((TextView) first.findViewById(R.id.textView_title)).getText().toString());

        // A tap sends the widget's open broadcast, filled in with the row's story.
        app.sendBroadcast(new Intent(app, WidgetStoryProvider.class).setAction("com.quanovo.android.btchub.storywidget.OPEN_ACTION")
                .putExtra("com.quanovo.android.btchub.storywidget.EXTRA_ITEM", 101));
        // The broadcast is only delivered once the main looper runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent story = shadowOf(app).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(101, story.getIntExtra("_id", 0));
    }
}
