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

import hubserver.Content;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class FeedsPhoneTest extends ContentTestCase
{
    private static String title(View row)
    {
        TextView title = (TextView) row.findViewById(R.id.textView_feed_article_title);
        return title == null ? "" : title.getText().toString();
    }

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
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        waitFor(() -> children(main.findViewById(R.id.listView_feeds)) == 1);
        ListView feeds = (ListView) main.findViewById(R.id.listView_feeds);
        assertEquals("Tech news", text(feeds.getChildAt(0).findViewById(R.id.feedTitle)));
        click(feeds, 0);

        waitFor(() -> children(main.findViewById(R.id.listView_feed_articles)) >= 2);
        ListView articles = (ListView) main.findViewById(R.id.listView_feed_articles);
        int first = -1;
        for (int i = 0; i < articles.getChildCount(); i++)
        {
            first = title(articles.getChildAt(i)).equals("First post") ? i : first;
        }
        click(articles, first);
        waitFor(() -> fragment(main.getSupportFragmentManager(), WebContainerFragment.class) != null);
        View reader = fragment(main.getSupportFragmentManager(), WebContainerFragment.class).getView();
        assertEquals("First post", text(reader.findViewById(R.id.textView_feed_article_title)));
        assertTrue(shadowOf((WebView) reader.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data.contains("Hello feeds"));
        waitFor(() -> status(4001).equals("read"));
        shadowOf(main).clickMenuItem(R.id.menuItem_bookmark_feed);
        waitFor(() -> status(4001).equals("starred"));

        main.onBackPressed();
        waitFor(() -> fragment(main.getSupportFragmentManager(), WebContainerFragment.class) == null);
        main.onBackPressed();
        waitFor(() -> fragment(main.getSupportFragmentManager(), FeedArticlesContainerFragment.class) == null);
        assertFalse(main.isFinishing());
    }
}
