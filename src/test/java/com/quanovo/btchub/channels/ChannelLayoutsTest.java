/*
 * Checks the channel layouts of the main screen (streams, list and tiles) and the layouts popup
 * that switches between them. Each test signs in, syncs and opens `MainActivity` on a tab picked
 * by the number given to `main`. It then waits for views to fill before clicking. Started
 * activities are read from the Robolectric shadow in the order they were launched. The popup test
 * reads a private field by reflection, so renaming `layoutsPopup` breaks it.
 */
package com.quanovo.btchub.channels;

import android.content.Intent;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.channelinfo.ChannelInfoActivity;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.story.StoryActivity;
import com.quanovo.btchub.storieslist.StoriesGroupFragment;

import org.junit.Test;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ChannelLayoutsTest extends ContentTestCase
{
    /**
     * Asserts that the intent targets `StoryActivity` and returns its `_id` extra, or -1 when the
     * extra is absent.
     */
    private static int storyId(Intent intent)
    {
        assertEquals(StoryActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("_id", -1);
    }

    @Test
    public void streamsOpenStoryAndChannelInfoAndKeepSort() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        waitFor(() -> children(main.findViewById(R.id.gallery)) > 0);

        click((AdapterView<?>) main.findViewById(R.id.gallery), 0);
        // Each started intent is taken off the shadow's queue in launch order: first the story,
        // then the channel info screen.
        int id = storyId(shadowOf(main).getNextStartedActivity());
        main.findViewById(R.id.btn_channel_info).performClick();
        Intent info = shadowOf(main).getNextStartedActivity();
        assertEquals(ChannelInfoActivity.class.getName(), info.getComponent().getClassName());
        int channelId = info.getIntExtra("_id", -1);
        // The info button must open the channel that owns the story just clicked.
        assertEquals(HubDataAccess.getInstance().getStory(id).getChannelId(), channelId);

        ((Spinner) main.findViewById(R.id.sort_spinner)).setSelection(8);
        // The spinner position is stored as the channel's sorting type, so choosing position 8
        // should persist 8 on that channel.
        waitFor(() -> HubDataAccess.getInstance().getChannel(channelId).getStoriesSortingType() == 8);
    }

    @Test
    public void listShowsChannelStoriesAndOpensOne() throws Exception
    {
        signInAndSync();
        MainActivity main = main(2);
        waitFor(() -> children(main.findViewById(R.id.list)) == 3);
        ListView channels = (ListView) main.findViewById(R.id.list);
        // Clicking the third of the three channel rows shows its stories fragment. The wait then
        // requires both its title and its three grid items.
        click(channels, 2);

        StoriesGroupFragment stories = fragment(main.getSupportFragmentManager(), StoriesGroupFragment.class);
        waitFor(() -> "Products".equals(text(stories.getView().findViewById(R.id.textView_title)))
            && children(stories.getView().findViewById(R.id.grid)) == 3);
        click((GridView) stories.getView().findViewById(R.id.grid), 2);
        int id = storyId(shadowOf(main).getNextStartedActivity());
        assertEquals(11, HubDataAccess.getInstance().getStory(id).getChannelId());
    }

    @Test
    public void tilesOpenChannelAndBackReturnsToTiles() throws Exception
    {
        signInAndSync();
        MainActivity main = main(3);
        waitFor(() -> children(main.findViewById(R.id.grid)) == 2);
        click((GridView) main.findViewById(R.id.grid), 0);
        waitFor(() -> fragment(main.getSupportFragmentManager(), StoriesGroupFragment.class) != null);

        // Back first pops the stories fragment. The activity must stay open and show the same two
        // tiles again.
        main.onBackPressed();
        waitFor(() -> fragment(main.getSupportFragmentManager(), StoriesGroupFragment.class) == null);
        assertFalse(main.isFinishing());
        assertEquals(2, ((GridView) main.findViewById(R.id.grid)).getChildCount());
    }

    @Test
    public void layoutsPopupSwitchesTheTabLayout() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        waitFor(() -> fragment(main.getSupportFragmentManager(), ChannelsStoriesStreamsFragment.class) != null);
        shadowOf(main).clickMenuItem(R.id.menuItem_layouts);
        // `layoutsPopup` is private in `MainActivity`, so reflection reaches the popup's grid. The
        // popup is only set once the menu item has been clicked.
        Field popup = MainActivity.class.getDeclaredField("layoutsPopup");
        popup.setAccessible(true);
        GridView layouts = (GridView) ((PopupWindow) popup.get(main)).getContentView().findViewById(R.id.gridView_layouts);
        waitFor(() -> layouts.getChildCount() == 3);

        // The third layout is tiles. Choosing it replaces the streams fragment rather than
        // stacking on it.
        click(layouts, 2);
        waitFor(() -> fragment(main.getSupportFragmentManager(), ChannelsTilesFragment.class) != null);
        assertEquals(null, fragment(main.getSupportFragmentManager(), ChannelsStoriesStreamsFragment.class));
    }
}
