/*
 * Checks two sections of the main screen against the synced seed data: recent history, which lists
 * a story once it has been opened and a file once it is marked viewed, and favourites, which shows
 * only favourite stories. In both, tapping a story starts StoryActivity with its id in the _id
 * extra.
 */
package com.quanovo.btchub.history;

import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.story.StoryActivity;
import com.quanovo.btchub.story.StoryOpener;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class HistoryAndFavouritesTest extends ContentTestCase
{
    @Test
    public void recentHistoryListsOpenedStoriesAndFiles() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        // Launching the story marks it read; the test waits for that, then takes the StoryActivity
        // intent off the queue so the later getNextStartedActivity sees only the one from the
        // history tap.
        StoryOpener.launchStory(main, HubDataAccess.getInstance().getStory(102));
        waitFor(() -> HubDataAccess.getInstance().getStory(102).hasRead());
        shadowOf(main).getNextStartedActivity();
        // File 500 is marked viewed directly, which is what puts it in the files history.
        HubDataAccess.getInstance().markFileViewed(500);

        shadowOf(main).clickMenuItem(R.id.menuItem_recent_history);
        waitFor(() -> fragment(main.getSupportFragmentManager(), HistoryStoriesFragment.class) != null);
        AbsListView list = (AbsListView) fragment(main.getSupportFragmentManager(), HistoryStoriesFragment.class).getView().findViewById(android.R.id.list);
        // Exactly one story row is expected, story 102, titled Price list in the seed.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("Price list", text(list.getChildAt(0).findViewById(R.id.textView_title)));
        click(list, 0);
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(102, open.getIntExtra("_id", -1));

        // The files list lives in a second fragment of the same screen and may fill later, so the
        // wait also covers its view not existing yet.
        HistoryFilesFragment files = fragment(main.getSupportFragmentManager(), HistoryFilesFragment.class);
        waitFor(() -> files.getView() != null && ((AbsListView) files.getView().findViewById(android.R.id.list)).getChildCount() == 1);
        assertEquals("Quarterly report.pdf", text(((AbsListView) files.getView().findViewById(android.R.id.list)).getChildAt(0).findViewById(R.id.textView_title)));
    }

    @Test
    public void favouritesShowOnlyFavouriteStories() throws Exception
    {
        signInAndSync();
        // The main screen reopens the section last chosen in the drawer.
        AppStatePreferences.setLastOpenedAppSection(MainActivity.AppSection.Favorites);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
        waitFor(() -> fragment(main.getSupportFragmentManager(), StoriesGroupFragment.class) != null);
        View favourites = fragment(main.getSupportFragmentManager(), StoriesGroupFragment.class).getView();
        AbsListView grid = (AbsListView) favourites.findViewById(R.id.grid);
        waitFor(() -> grid.getChildCount() == 1);
        // The title uses the plural resource with count 1 and the entity name Story.
        assertEquals(main.getResources().getQuantityString(R.plurals.number_of_favorite_entities, 1, 1, "Story"), text(favourites.findViewById(R.id.textView_title)));
        click(grid, 0);
        // Story 101 is the one favourite in the seed.
        assertEquals(101, shadowOf(main).getNextStartedActivity().getIntExtra("_id", -1));
    }
}
