package com.quanovo.btchub.fileviewer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.people.UserActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.story.StoryActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Links in the app's schemes and to the push host reach the activity the manifest names for them, which opens their screen once signed in and synced. */
public class AppLinksTest extends ContentTestCase
{
    /** Starts the activity the system picks for the link, as SchemeProcessor.open asks it to. */
    private static Activity start(String link) throws Exception
    {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_DEFAULT).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo found = App.getContext().getPackageManager().resolveActivity(view, 0);
        return Robolectric.buildActivity(Class.forName(found.activityInfo.name).asSubclass(Activity.class), view).setup().get();
    }

    /** Follows the link while signed in; returns what its activity started before it closed. */
    private static Intent follow(String link) throws Exception
    {
        Activity activity = start(link);
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void aStoryLinkOpensTheStory() throws Exception
    {
        signInAndSync();
        Intent story = follow("bigtincanhub://story=100");
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(100, story.getIntExtra("_id", -1));
    }

    @Test
    public void aPushLinkToAUserOpensTheProfile() throws Exception
    {
        signInAndSync();
        Intent profile = follow("https://push.hub.example/user/carol@example.com");
        assertEquals(UserActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(3, profile.getIntExtra("com.quanovo.btchub.extra_user_id_key", -1));
    }

    @Test
    public void aLinkToAStoryThatIsNotThereSaysSo() throws Exception
    {
        signInAndSync();
        assertNull(follow("btcdashboard://story?id=999"));
        assertEquals(App.getContext().getString(R.string.entity_was_not_found, "Story"), ShadowToast.getTextOfLatestToast());
        // A link with no host is not understood.
        assertNull(follow("bigtincanhub:story=100"));
        assertEquals(App.getContext().getString(R.string.wrong_url_format), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signedOutTheLinkOpensOnceSignedInAndSynced() throws Exception
    {
        launchLogin();
        Activity login = start("bigtincanhub://story?id=101");
        submit(login, "alice@example.com", "alice2026");
        host.run();
        Intent story = shadowOf(login).getNextStartedActivity();
        assertEquals(StoryActivity.class.getName(), story.getComponent().getClassName());
        assertEquals(101, story.getIntExtra("_id", -1));
    }
}
