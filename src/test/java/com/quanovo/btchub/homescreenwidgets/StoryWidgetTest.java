package com.quanovo.btchub.homescreenwidgets;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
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

        insert(Channel.D.URI, "_id", 10, "is_readable", 1, "is_hidden", 0);
        insert(User.D.URI, "_id", 1);
        insert(User.D.URI, "_id", 3);
        insert(Story.D.URI, "_id", 100, "revision_id", 1000, "channel_id", 10, "title", "Product launch", "author_id", 3, "created_at", 1765000000);
        insert(Story.D.URI, "_id", 101, "revision_id", 1001, "channel_id", 10, "title", "Welcome", "author_id", 3, "created_at", 1765100000);
        insert(Story.D.URI, "_id", 102, "revision_id", 1002, "channel_id", 10, "title", "My own", "author_id", 1, "created_at", 1765200000);

        Intent bind = new Intent(app, WidgetStoryService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        final RemoteViewsService.RemoteViewsFactory rows = Robolectric.buildService(WidgetStoryService.class, bind).create().get().onGetViewFactory(bind);
        rows.onCreate();
        rows.onDataSetChanged();
        waitFor(() -> rows.getCount() == 2);
        View first = rows.getViewAt(0).apply(app, new FrameLayout(app));
        assertEquals("Welcome", ((TextView) first.findViewById(R.id.textView_title)).getText().toString());

        // A tap sends the widget's open broadcast, filled in with the row's story.
        app.sendBroadcast(new Intent(app, WidgetStoryProvider.class).setAction("com.quanovo.android.btchub.storywidget.OPEN_ACTION")
                .putExtra("com.quanovo.android.btchub.storywidget.EXTRA_ITEM", 101));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent story = shadowOf(app).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(101, story.getIntExtra("_id", 0));
    }

    private static void insert(android.net.Uri table, Object... pairs)
    {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2)
        {
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(table, values);
    }
}
