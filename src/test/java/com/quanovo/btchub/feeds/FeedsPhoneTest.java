/*
 * Follows the feeds section on a phone layout: from the feed list to its articles, then to one
 * article in the reader. It checks how reading and bookmarking change the article's status on the
 * server. The section is chosen by saving it as the last one opened before the activity is built.
 * The test then recreates the activity to check that the open article and its menu survive. Two
 * back presses unwind the reader and then the article list.
 */
package com.quanovo.btchub.feeds;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import hubserver.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedsPhoneTest extends ContentTestCase
{
    /**
     * Rows without the title view give an empty string, so the search below passes over them.
     */
    private static String title(View row)
    {
        TextView title = (TextView) row.findViewById(R.id.textView_feed_article_title);
        return title == null ? "" : title.getText().toString();
    }

    /**
     * Reads the article's status from the server content; a missing article would fail here.
     */
    private String status(int articleId)
    {
        return server.content().get(Content.ARTICLE, articleId).get("status").getAsString();
    }

    @Test
    public void readAndStarAPostOnTheServerAndGoBackToTheFeeds() throws Exception
    {
        signInAndSync();
        // The main screen reopens the section last chosen in the drawer.
        AppStatePreferences.setLastOpenedAppSection(MainActivity.AppSection.Feeds);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, mainIntent).setup();
        MainActivity main = controller.get();
        waitFor(() -> children(main.findViewById(R.id.listView_feeds)) == 1);
        ListView feeds = (ListView) main.findViewById(R.id.listView_feeds);
        assertEquals("Tech news", text(feeds.getChildAt(0).findViewById(R.id.feedTitle)));
        click(feeds, 0);

        waitFor(() -> children(main.findViewById(R.id.listView_feed_articles)) >= 2);
        ListView articles = (ListView) main.findViewById(R.id.listView_feed_articles);
        int first = -1;
        // Finds the row index of "First post". If no row matches, the index stays -1. If several
        // match, the last one wins.
        for (int i = 0; i < articles.getChildCount(); i++)
        {
            first = title(articles.getChildAt(i)).equals("First post") ? i : first;
        }
        click(articles, first);
        waitFor(() -> fragment(main.getSupportFragmentManager(), WebContainerFragment.class) != null);
        View reader = fragment(main.getSupportFragmentManager(), WebContainerFragment.class).getView();
        assertEquals("First post", text(reader.findViewById(R.id.textView_feed_article_title)));
        // The reader loads the article body as data with a base URL, so the shadow's last load
        // holds its HTML.
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Hello feeds"));
        // Opening the article is enough to mark it read on the server.
        waitFor(() -> status(4001).equals("read"));

        // A recreated screen keeps the open post, and its menu still acts on it.
        controller.recreate();
        MainActivity restored = controller.get();
        waitFor(() -> fragment(restored.getSupportFragmentManager(), WebContainerFragment.class) != null);
        assertEquals("First post", text(fragment(restored.getSupportFragmentManager(), WebContainerFragment.class).getView().findViewById(R.id.textView_feed_article_title)));
        shadowOf(restored).clickMenuItem(R.id.menuItem_bookmark_feed);
        // The bookmark item on the restored screen stars the same article, 4001.
        waitFor(() -> status(4001).equals("starred"));

        // The first back closes the reader and the second closes the article list. The activity
        // stays open on the feed list.
        restored.onBackPressed();
        waitFor(() -> fragment(restored.getSupportFragmentManager(), WebContainerFragment.class) == null);
        restored.onBackPressed();
        waitFor(() -> fragment(restored.getSupportFragmentManager(), FeedArticlesContainerFragment.class) == null);
        assertFalse(restored.isFinishing());
    }
}
