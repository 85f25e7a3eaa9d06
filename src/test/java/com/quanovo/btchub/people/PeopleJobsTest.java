package com.quanovo.btchub.people;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Groups;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.common.models.RTables;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.UserPraise;
import com.quanovo.btchub.common.preferences.AppStatePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.people.views.ListItemDateActivitiesSummary;
import com.quanovo.btchub.people.views.ListitemUserAction;
import com.quanovo.btchub.story.ContentTestCase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class PeopleJobsTest extends ContentTestCase
{
    /** Stores a row as the sync does: the app's JSON parser, the model's toContentValues, then an update (an upsert). */
    public static void put(Uri uri, Class<?> model, String json) throws Exception
    {
        ContentValues values = new ContentValues();
        model.getMethod("toContentValues", ContentValues.class).invoke(JsonParser2.fromJson(json, model), values);
        App.getContext().getContentResolver().update(uri, values, null, null);
    }

    /** The visible text under the root, each piece followed by '|'. */
    public static String shown(View root)
    {
        StringBuilder text = new StringBuilder(root.isShown() && root instanceof TextView ? ((TextView) root).getText() + "|" : "");
        for (int i = 0; root.isShown() && root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            text.append(shown(((ViewGroup) root).getChildAt(i)));
        }
        return text.toString();
    }

    private static void insert(Uri uri, String column1, int value1, String column2, int value2)
    {
        ContentValues values = new ContentValues();
        values.put(column1, value1);
        values.put(column2, value2);
        App.getContext().getContentResolver().insert(uri, values);
    }

    /** Bob; Carol with her Skype id in the group "Sales team", followed by Alice; three actions today and a praise. */
    private MainActivity people() throws Exception
    {
        signInAndSync();
        put(User.D.URI, User.class, "{\"id\":2,\"first_name\":\"Bob\",\"last_name\":\"Baker\"}");
        put(User.D.URI, User.class, "{\"id\":3,\"first_name\":\"Carol\",\"last_name\":\"Cole\",\"job_title\":\"Marketing\",\"social_data\":{\"skype_id\":\"carol.c\"}}");
        put(Groups.D.URI, Groups.class, "{\"id\":7,\"title\":\"Sales team\"}");
        insert(RTables.URI_USERS_GROUPS, "c_user_id", 3, "c_groups_id", 7);
        insert(RTables.URI_RT_FOLLOW, "c_follower_id", 1, "c_followed_id", 3);
        long now = System.currentTimeMillis() / 1000;
        for (String action : new String[]{"100,\"action\":\"story-added\",\"title\":\"Welcome\",\"user_id\":3", "101,\"action\":\"story-commented\",\"user_id\":3",
            "2,\"action\":\"logged-in\",\"user_id\":2"})
        {
            ContentValues values = new ContentValues();
            ((HubAction) JsonParser2.fromJson("{\"time_recorded\":" + now-- + ",\"action_id\":" + action + "}", HubAction.class)).toContentValues(values);
            App.getContext().getContentResolver().insert(HubAction.HubActionUris.URI, values);
        }
        put(UserPraise.D.URI, UserPraise.class, "{\"id\":1,\"user_id\":3,\"praised_by\":1,\"praised_by_first_name\":\"Alice\",\"praised_by_last_name\":\"Archer\",\"message\":\"Great!\"}");
        AppStatePreferences.setLastOpenedAppSection(MainActivity.AppSection.People);
        return Robolectric.buildActivity(MainActivity.class, mainIntent).setup().get();
    }

    private static UserActivity profile(int userId)
    {
        return Robolectric.buildActivity(UserActivity.class, new Intent(App.getContext(), UserActivity.class).putExtra("com.quanovo.btchub.extra_user_id_key", userId)).setup().get();
    }

    @Test
    public void peopleDirectoryFiltersByFollowingAndGroupAndOpensAProfile() throws Exception
    {
        MainActivity main = people();
        GridView grid = view(main.findViewById(R.id.fragmentContainer), GridView.class);
        waitFor(() -> shown(grid).equals("Alice Archer|Bob Baker|Carol Cole|"));
        Spinner filter = (Spinner) main.findViewById(R.id.spinner);
        assertEquals("Sales team", filter.getAdapter().getItem(6).toString());
        String[] expected = {"", "", "Carol Cole|", "", "", "", "Carol Cole|"};
        for (int row : new int[]{2, 3, 6})
        {
            filter.setSelection(row);
            waitFor(() -> shown(grid).equals(expected[row]));
        }
        click(grid, 0);
        assertEquals(3, shadowOf(main).getNextStartedActivity().getIntExtra("com.quanovo.btchub.extra_user_id_key", -1));
    }

    @Test
    public void activityStreamGroupsTheDayByUser() throws Exception
    {
        MainActivity main = people();
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(1);
        waitFor(() -> shown(main.findViewById(R.id.viewPager)).contains("Today||3 actions|Hide|Carol Cole|2|Bob Baker|1|"));
    }

    @Test
    public void profileShowsInfoActivitiesAndPraisesUnfollowAndPraiseStopAtTheServer() throws Exception
    {
        people();
        UserActivity activity = profile(3);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        waitFor(() -> shown(pager).contains("Carol Cole|Marketing|Sales team|1|Stories|0|Files|1|Comments|Skype|carol.c|Today||2 actions|Show|Alice Archer|"));
        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        activity.onOptionsItemSelected(toolbar.getMenu().findItem(R.id.menuItem_unfollow));
        waitFor(() -> activity.getString(R.string.error_occurred).equals(ShadowToast.getTextOfLatestToast()));

        pager.setCurrentItem(1);
        view(pager, ListItemDateActivitiesSummary.class).performClick();
        waitFor(() -> view(pager, ListitemUserAction.class) != null);
        view(pager, ListitemUserAction.class).performClick();
        assertEquals(100, shadowOf(activity).getNextStartedActivity().getIntExtra("_id", -1));

        pager.setCurrentItem(4);
        waitFor(() -> shown(pager).contains("Alice Archer|Great!|"));
        ((TextView) activity.findViewById(R.id.editText_stuff_body)).setText("Nice work");
        activity.findViewById(R.id.button_send_stuff).performClick();
        assertEquals(activity.getString(R.string.error_occurred), dialogMessage());
    }
}
