/*
 * Lists user groups from HubDataAccess.createGroupsLoader in a single-choice ListFragment nested
 * inside a parent fragment that implements ActivityListener. On the first loaded cursor it checks
 * an initial row chosen by the parent's getItemCount. Clicks report the chosen row's id and
 * position back to the parent. A special row opens the current user's profile instead. A tint
 * listener is registered between onStart and onStop and redraws rows and the progress bar.
 */
package com.quanovo.btchub.people;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class PeopleGroupsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, TintChangeListener
{
    private static final String TAG = PeopleGroupsFragment.class.getSimpleName();

    /**
     * Taken from the parent fragment in onCreate; creation throws when the parent does not
     * implement ActivityListener.
     */
    private ActivityListener selectionCallback;
    private PeopleListAdapter adapter;
    /**
     * Set by the first setGroupCursor so the automatic selection happens once per fragment
     * instance, not on every reload.
     */
    private boolean initialSelectionDone;
    private ProgressBar progressBar;

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor resultCursor)
    {
        setGroupCursor(loader, resultCursor);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getParentFragment() instanceof ActivityListener && getParentFragment() != null)
        {
            selectionCallback = (ActivityListener) getParentFragment();
        }
        else
        {
            throw new IllegalStateException("Parent fragment/activity must implement PeopleGroupSelectionCallback");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        FrameLayout view = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        ViewUtils.addShadow(getActivity(), view);
        // Found in the view built by ListFragment; it is retinted when the tint changes.
        progressBar = ViewUtils.findProgressBar(view);
        return view;
    }

    private void selectGroup(int position)
    {
        // -1 unchecks the row at the position returned by getItemCount and sends no callback.
        if (position == -1)
        {
            int itemCount = selectionCallback.getItemCount();
            getListView().setItemChecked(itemCount, false);
        }
        else
        {
            getListView().setItemChecked(position, true);
            // Checks the row, then passes its adapter id and position to the parent.
            selectionCallback.onItemUpdated(adapter.getItemId(position), position);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        adapter = new PeopleListAdapter(getActivity());
        setListAdapter(adapter);

        // initLoader reuses an existing loader with this id instead of starting a new one.
        getLoaderManager().initLoader(R.id.loader_usergroup, null, this);

        ((ViewGroup) getListView().getParent()).setBackgroundColor(getResources().getColor(R.color.bg_secondary));
        // Single choice mode keeps at most one row checked, which selectGroup relies on.
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged()
    {
        // Redraws the rows so they rebind with the new tint.
        adapter.notifyDataSetChanged();
        ColorTinter.getInstance().tintProgressBar(progressBar);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        // The row with id -104 opens the current user's own profile. It then checks the row at
        // position getItemCount rather than the clicked row, and no callback is sent.
        if (id == -104L)
        {
            PeopleHelper.startUserActivity(getActivity(), UserPreferences.getUserId());
            getListView().setItemChecked(selectionCallback.getItemCount(), true);
        }
        else
        {
            selectGroup(position);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
        return HubDataAccess.createGroupsLoader();
    }

    public void setGroupCursor(Loader<Cursor> loader, Cursor resultCursor)
    {
        adapter.setCursor(resultCursor);

        // Only the first cursor with rows drives selection: it uses the position from
        // getItemCount, or position 1 when that returns -1. Later loads only replace the cursor.
        if (initialSelectionDone == false)
        {
            initialSelectionDone = true;
            if (adapter.getCount() > 0)
            {
                int itemId = selectionCallback.getItemCount();

                if (itemId != -1)
                {
                    selectGroup(itemId);
                }
                else
                {
                    selectGroup(1);
                }
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        // Drops the cursor from the adapter when the loader is reset.
        adapter.setCursor(null);
    }
}
