/*
 * Hosts the two file-selection pages, device files and story files, as tabs, and keeps one tab
 * title in step with the configured custom name for files. It listens for custom-name changes only
 * between onStart and onStop, and it passes back presses to the pages that can handle them.
 */
package com.quanovo.btchub.common.selectfiles;

import android.support.v4.app.Fragment;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.views.AbstractPagerFragment;

public class SelectFilesPagerFragment extends AbstractPagerFragment implements Checkable, HeaderRefreshListener {

    public SelectFilesPagerFragment() {}

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public void refreshHeaders() {
        // Only the second tab title is rebuilt, by filling the entity_files string with the custom
        // files name. The base class then redraws the headers.
        tabTitles[1] = getString(R.string.entity_files,
                ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getFilesName());
        super.refreshHeaders();
    }

    @Override
    public boolean handleBackPress() {
        boolean result = false;
        for (Fragment page : getChildFragmentManager().getFragments()) {
            if (page instanceof Checkable) {
                // Every Checkable page gets the back press, even after another has consumed it,
                // and the result is true if any page did. Of the two pages, only MyFilesFragment
                // implements Checkable.
                result |= ((Checkable) page).handleBackPress();
            }
        }
        return result;
    }

    @Override
    protected String[] getTabTitles() {
        return getResources().getStringArray(R.array.headers_select_files);
    }

    @Override
    protected Fragment[] createPages() {
        return new Fragment[]{
                MyFilesFragment.newInstance(),
                StoryFilesFragment.newInstance()
        };
    }
}
