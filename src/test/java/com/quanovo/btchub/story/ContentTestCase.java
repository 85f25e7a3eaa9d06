package com.quanovo.btchub.story;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanovo.btchub.HubTestCase;
import com.quanovo.btchub.mainactivity.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A phone screen, laid out as drawn (a Gallery places no children otherwise), and the tests' ways to open and read its screens. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp-xhdpi")
public abstract class ContentTestCase extends HubTestCase
{
    /** The main screen opened on a tab, as the drawer and MainActivityLauncher.openTab do. */
    protected MainActivity main(int tabId) throws Exception
    {
        Intent intent = new Intent(mainIntent);
        intent.putExtra("tab_id", tabId);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    public static <T> T fragment(FragmentManager manager, Class<T> type)
    {
        for (Fragment f : manager.getFragments())
        {
            T found = type.isInstance(f) ? type.cast(f) : f.isAdded() ? fragment(f.getChildFragmentManager(), type) : null;
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }

    public static void click(AdapterView<?> list, int position)
    {
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
    }

    /** The number of children of a view group, -1 while it is not there. */
    public static int children(View group)
    {
        return group == null ? -1 : ((ViewGroup) group).getChildCount();
    }

    public static String text(View view)
    {
        return ((TextView) view).getText().toString();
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

    /** The first visible view of the type under the root. */
    public static <T extends View> T view(View root, Class<T> type)
    {
        if (type.isInstance(root) && root.isShown())
        {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++)
        {
            T found = view(((ViewGroup) root).getChildAt(i), type);
            if (found != null)
            {
                return found;
            }
        }
        return null;
    }
}
