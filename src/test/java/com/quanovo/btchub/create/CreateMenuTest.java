package com.quanovo.btchub.create;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.story.ContentTestCase;
import com.quanovo.btchub.storyedit.EditStoryActivity;

import org.junit.Test;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class CreateMenuTest extends ContentTestCase
{
    /** Opens the toolbar's create menu and clicks one of its entries. */
    private static void choose(MainActivity main, int entry) throws Exception
    {
        shadowOf(main).clickMenuItem(R.id.menuItem_create);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog") != null);
        DialogFragment menu = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("createmenu_dialog");
        assertTrue(menu.getDialog().findViewById(entry).isShown());
        menu.getDialog().findViewById(entry).performClick();
        waitFor(() -> !menu.isAdded());
    }

    @Test
    public void storyQuickLinkAndQuickFileOpenTheEditorInTheirMode() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        int[] entries = {R.id.textView_create_story, R.id.textView_create_quicklink, R.id.textView_create_quickfile};
        int[] modes = {-1, 2, 3};
        for (int i = 0; i < entries.length; i++)
        {
            choose(main, entries[i]);
            Intent editor = shadowOf(main).getNextStartedActivity();
            assertEquals(EditStoryActivity.class.getName(), editor.getComponent().getClassName());
            assertEquals(modes[i], editor.getIntExtra("extra_view_mode", -1));
        }
    }

    @Test
    public void channelTabAndFeedDialogsRequireTheirFields() throws Exception
    {
        signInAndSync();
        MainActivity main = main(1);
        int[] entries = {R.id.textView_create_channel, R.id.textView_create_tab, R.id.textView_create_rssfeed};
        String[] tags = {"newChannel_dialog", "newTab_dialog", "newfeed_dialog"};
        String required = main.getString(R.string.this_field_is_required);
        for (int i = 0; i < entries.length; i++)
        {
            choose(main, entries[i]);
            String tag = tags[i];
            waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
            Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
            EditText title = (EditText) dialog.findViewById(R.id.editText_title);
            dialog.findViewById(R.id.button_create).performClick();
            assertEquals(required, title.getError().toString());
            if (i == 2)
            {
                title.setText("Blog");
                dialog.findViewById(R.id.button_create).performClick();
                assertEquals(required, ((EditText) dialog.findViewById(R.id.editText_url)).getError().toString());
            }
            dialog.dismiss();
        }
    }
}
