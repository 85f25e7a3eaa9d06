package com.quanovo.btchub.story;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.authentication.AskStoryPasswordActivity;
import com.quanovo.btchub.channelinfo.ChannelInfoActivity;
import com.quanovo.btchub.channelinfo.PopStoriesListFrag;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.fileviewer.WebActivity;
import com.quanovo.btchub.mainactivity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class StoryScreenTest extends ContentTestCase
{
    private StoryActivity story(int id) throws Exception
    {
        Intent intent = new Intent(App.getContext(), StoryActivity.class).putExtra("_id", id).putExtra("revision_id", id + 900);
        return Robolectric.buildActivity(StoryActivity.class, intent).setup().get();
    }

    /** The rows of the list on a pager page, -1 until the page is there. */
    private static int rows(FragmentActivity activity, Class<? extends Fragment> page)
    {
        Fragment f = fragment(activity.getSupportFragmentManager(), page);
        return f == null || f.getView() == null ? -1 : children(view(f.getView(), AbsListView.class));
    }

    @Test
    public void storyTabsShowItsContentAndCloseWhenItIsDeleted() throws Exception
    {
        signInAndSync();
        StoryActivity activity = story(100);
        waitFor(() -> "Welcome".equals(text(activity.findViewById(R.id.textView_title))));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < pager.getAdapter().getCount(); i++)
        {
            titles.append(pager.getAdapter().getPageTitle(i)).append(',');
        }
        assertEquals("Description,Files,Events,Comments,Subscribers,Tags,", titles.toString());
        WebView description = view(activity.findViewById(R.id.viewPager), WebView.class);
        assertTrue(shadowOf(description).getLastLoadDataWithBaseURL().data.contains("Welcome to the <b>hub</b>."));

        pager.setCurrentItem(3);
        waitFor(() -> rows(activity, StoryFilesFragment.class) == 1 && rows(activity, StoryEventsFragment.class) == 1 && rows(activity, StoryCommentsFragment.class) == 2);
        pager.setCurrentItem(5);
        waitFor(() -> children(activity.findViewById(R.id.contents)) == 2);

        // The screen closes when a sync removes its story.
        App.getContext().getContentResolver().delete(Story.D.URI, "_id=?", new String[]{"100"});
        waitFor(activity::isFinishing);
        assertEquals(activity.getString(R.string.entity_deleted, "Story"), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void openerRoutesQuickLinkQuickFileRegularSyncingAndProtected() throws Exception
    {
        // Story files wait until they are asked for.
        GeneralPreferences.setFileBackgroundSync(false);
        signInAndSync();
        MainActivity main = main(1);
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(103));
        Intent link = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("http://www.example.org/page", link.getDataString());

        // A quick file not downloaded yet, and a regular story, open the story screen; opening marks the story read.
        for (int id : new int[]{104, 102})
        {
            StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(id));
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(StoryActivity.class.getName(), next.getComponent().getClassName());
            assertEquals(id, next.getIntExtra("_id", -1));
            assertEquals(id + 900, next.getIntExtra("revision_id", -1));
            waitFor(() -> HubDataAccess.getInstance().getStory(id).hasRead());
        }

        HubDataAccess.getInstance().setBooleanById(Story.D.URI, "is_syncing", true, 100);
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(100));
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.story_syncing), ShadowToast.getTextOfLatestToast());

        HubDataAccess.getInstance().setBooleanById(Story.D.URI, "is_protected", true, 101);
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(101));
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(AskStoryPasswordActivity.class.getName(), ask.getComponent().getClassName());
        assertEquals(101, ask.getIntExtra("_id", -1));
    }

    @Test
    public void channelInfoShowsItsPagesOnPhone() throws Exception
    {
        signInAndSync();
        Intent intent = new Intent(App.getContext(), ChannelInfoActivity.class).putExtra("_id", 10).putExtra("name", "General");
        ChannelInfoActivity activity = Robolectric.buildActivity(ChannelInfoActivity.class, intent).setup().get();
        waitFor(() -> activity.findViewById(R.id.viewPager) != null && ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        assertEquals(8, pager.getAdapter().getCount());
        pager.setCurrentItem(3);
        waitFor(() -> rows(activity, PopStoriesListFrag.class) == 2);
    }
}
