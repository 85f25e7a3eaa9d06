/*
 * Runs SearchActivity on a query after sign-in and sync. It checks the sections shown in the
 * result list and the activity that a tapped row opens. The expected strings are compared with
 * shown() of the list, where the texts of the rows and the section headers such as "Stories",
 * "Comments" and "Tags" are separated by "|". The tests cover server results merged with local
 * comments, a word the server does not hold, a query with no results, and a stopped server where
 * stories, files and people are searched locally.
 */
package com.quanovo.btchub.search;

import android.content.Intent;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.people.UserActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.story.StoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SearchJobsTest extends ContentTestCase
{
    private SearchActivity search(String query)
    {
        // The query reaches the activity as the "search_string" extra.
        Intent intent = new Intent(App.getContext(), SearchActivity.class).putExtra("search_string", query);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /** Taps the row of the list that shows the title, and returns the activity it starts. */
    private static Intent tap(SearchActivity activity, String title)
    {
        ListView list = (ListView) activity.findViewById(R.id.resultList);
        for (int i = 0; i < list.getChildCount(); i++)
        {
            // Wrapping both sides in "|" matches the title as a whole field, so a title of "Carol"
            // would not match a row showing "Carol Cole".
            if (("|" + shown(list.getChildAt(i))).contains("|" + title + "|"))
            {
                // The click passes the row's adapter id, so the item listener gets the same
                // position and id as from a real tap.
                list.performItemClick(list.getChildAt(i), i, list.getAdapter().getItemId(i));
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        // Only children that are currently laid out are checked, and null means that none of them
        // showed the title.
        return null;
    }

    @Test
    public void serverFindsStoriesFilesAndPeopleByAWordAndCommentsAreFoundLocally() throws Exception
    {
        signInAndSync();
        SearchActivity activity = search("ar");
        // The story is found by its message, which the local search does not read.
        waitFor(() -> shown(activity.findViewById(R.id.resultList)).startsWith("Stories|Call list|Call Carol about the launch.|Files||Quarterly report|Today||People|Alice Archer|Carol Cole|Comments|"));
        Intent story = tap(activity, "Call list");
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(106, story.getIntExtra("_id", -1));
    }

    @Test
    public void aWordTheServerDoesNotHoldIsSearchedLocallyAndCanFindNothing() throws Exception
    {
        signInAndSync();
        SearchActivity activity = search("ne");
        // The regex leaves the first comment entry free with ".*" and pins the rest of the
        // sections.
        waitFor(() -> shown(activity.findViewById(R.id.resultList)).matches("Comments\\|.*\\|Welcome\\|Nice one\\|Tags\\|Welcome\\|news\\|\\|Product launch\\|news\\|\\|"));
        Intent story = tap(activity, "Nice one");
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(100, story.getIntExtra("_id", -1));
        assertEquals(101, tap(activity, "Product launch").getIntExtra("_id", -1));

        SearchActivity none = search("zebra");
        waitFor(() -> none.findViewById(R.id.textView_empty).isShown());
        assertEquals(none.getString(R.string.no_results), text(none.findViewById(R.id.textView_empty)));
        // An empty result leaves the adapter with no rows, while the empty-state text is shown.
        assertEquals(0, ((ListView) none.findViewById(R.id.resultList)).getAdapter().getCount());
    }

    @Test
    public void withoutAnAnswerStoriesFilesAndPeopleAreSearchedLocally() throws Exception
    {
        signInAndSync();
        // With the server stopped there is no answer, so the results below come only from the
        // local search.
        server.stop();
        SearchActivity activity = search("ar");
        waitFor(() -> shown(activity.findViewById(R.id.resultList)).equals("Files||Quarterly report|Today||People|Alice Archer|Carol Cole|Comments|Carol Cole|Welcome|Nice one|Alice Archer|Welcome|Thanks!|"));
        Intent person = tap(activity, "Carol Cole");
        assertEquals(UserActivity.class.getName(), person.getComponent().getClassName());
        // The person row opens UserActivity with the user's id, 3, in this extra.
        assertEquals(3, person.getIntExtra("com.quanovo.btchub.extra_user_id_key", -1));
    }
}
