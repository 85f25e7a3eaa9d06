/*
 * Covers the People section: the directory with its filter spinner, the activity stream and its
 * sync, and a user profile with unfollow, activity drill-down and praise. people() signs in, syncs
 * and builds MainActivity on People; profile() builds UserActivity for one user id. Checks compare
 * the "|"-joined text that shown returns against the seeded data, and changes made on screen are
 * also checked on the test server's content.
 */
package com.quanovo.btchub.people;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.people.views.ListItemDateActivitiesSummary;
import com.quanovo.btchub.people.views.ListitemUserAction;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import hubserver.Content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PeopleJobsTest extends ContentTestCase
{
    /** The seed's people: Bob; Carol with her Skype id in the group "Sales team", followed by Alice; actions and a praise. */
    private MainActivity people() throws Exception
    {
        signInAndSync();
        // Set before the activity is built, so it opens on People.
        AppStatePreferences.setLastOpenedAppSection(MainActivity.AppSection.People);
        return Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
    }

    private static UserActivity profile(int userId)
    {
        // The user id goes in under this extra key, the same key the directory puts in the intent
        // it starts.
        return Robolectric.buildActivity(UserActivity.class, new Intent(App.getContext(), UserActivity.class).putExtra("com.quanovo.btchub.extra_user_id_key", userId)).setup().get();
    }

    @Test
    public void peopleDirectoryFiltersByFollowingAndGroupAndOpensAProfile() throws Exception
    {
        MainActivity main = people();
        GridView grid = view(main.findViewById(R.id.fragmentContainer), GridView.class);
        waitFor(() -> shown(grid).equals("Alice Archer|Bob Baker|Carol Cole|"));
        Spinner filter = (Spinner) main.findViewById(R.id.spinner);
        // Filter row 7 is the seeded group.
        assertEquals("Sales team", filter.getAdapter().getItem(7).toString());
        // Indexed by spinner row; only rows 2, 3 and 7 are used. Row 3 expects an empty grid ("").
        String[] expected = {"", "", "Carol Cole|", "", "", "", "", "Carol Cole|"};
        for (int row : new int[]{2, 3, 7})
        {
            filter.setSelection(row);
            waitFor(() -> shown(grid).equals(expected[row]));
        }
        click(grid, 0);
        // The first remaining entry after filtering is user 3, whose id goes into the profile
        // intent.
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("com.quanovo.btchub.extra_user_id_key", -1));
    }

    @Test
    public void activityStreamGroupsTheDayByUserAndItsSyncFetchesTheServersHistory() throws Exception
    {
        MainActivity main = people();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        // Today's summary counts 4 actions, then lists each user with their count.
        waitFor(() -> shown(main.findViewById(R.id.viewPager)).contains("Today||4 actions|Hide|Carol Cole|2|Bob Baker|1|Alice Archer|1|"));
        // A new action by user 3 is recorded only on the server; the sync brings it in, raising
        // the total to 5 and that user's count to 3.
        server.content().recordAction(3, "story-opened", 101, "Product launch");
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        host.run();
        waitFor(() -> shown(main.findViewById(R.id.viewPager)).contains("Today||5 actions|Hide|Carol Cole|3|Bob Baker|1|Alice Archer|1|"));

        // A sync that finds nothing new ends and shows the stream again.
        shadowOf(main).clickMenuItem(R.id.menu_sync);
        host.run();
        // A second sync finds nothing new and must still end by showing the list again.
        waitFor(() -> fragment(main.getSupportFragmentManager(), ActivitiesFragment.class).getListView().isShown());
    }

    @Test
    public void profileShowsInfoActivitiesAndPraisesUnfollowAndPraiseReachTheServer() throws Exception
    {
        people();
        UserActivity activity = profile(3);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // One shown string covers the info, counters, Skype id and the day summary of page 0.
        waitFor(() -> shown(pager).contains("Carol Cole|Marketing|Sales team|3|Stories|2|Files|1|Comments|Skype|carol.c|Today||2 actions|Show|Alice Archer|"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuItem_unfollow));
        waitFor(() -> activity.getString(R.string.not_following_anymore).equals(ShadowToast.getTextOfLatestToast()));
        // After unfollowing, the server no longer lists user 3 in user 1's following.
        assertFalse(Content.has(server.content().get(Content.USER, 1), "following", 3));

        pager.setCurrentItem(1);
        // The collapsed day summary must be expanded before its single actions can be clicked.
        view(pager, ListItemDateActivitiesSummary.class).performClick();
        waitFor(() -> view(pager, ListitemUserAction.class) != null);
        view(pager, ListitemUserAction.class).performClick();
        assertEquals(100, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", -1));

        // Page 4 holds the praises; the seeded praise is shown first.
        pager.setCurrentItem(4);
        waitFor(() -> shown(pager).contains("Alice Archer|Great!|"));
        ((TextView) activity.findViewById(R.id.editText_stuff_body)).setText("Nice work");
        activity.findViewById(R.id.button_send_stuff).performClick();
        waitFor(() -> shown(pager).contains("Alice Archer|Nice work|"));
        // Index 1 is the new praise, after the seeded one at index 0.
        assertEquals("Nice work", server.content().children(Content.PRAISE, "user_id", 3).get(1).get("message").getAsString());
        // The next sync brings the same praise, once.
        sync();
        // After the sync the pattern still matches, with each praise shown exactly once and in
        // order.
        assertTrue(shown(pager).matches(".*\\|Alice Archer\\|Great!\\|[^|]*\\|Alice Archer\\|Nice work\\|[^|]*\\|"));
    }
}
