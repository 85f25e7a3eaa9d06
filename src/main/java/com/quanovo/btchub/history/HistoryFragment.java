/*
 * Hosts two tabs, recent stories then recent files, in a view pager linked to a tab strip.
 * onCreateView builds the page titles, and the pager adapter reads them for its page count and tab
 * labels. Between onStart and onStop the fragment is registered as a tint listener, so the tab
 * strip is re-tinted whenever the tint changes. The instance is retained, and state is saved only
 * below API 11.
 */
package com.quanovo.btchub.history;

import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

import java.util.Locale;

public class HistoryFragment extends Fragment implements TintChangeListener {

    public static final String TAG = HistoryFragment.class.getSimpleName();
    private HistoryPagerAdapter pagerAdapter;
    /**
     * Its length sets the page count and the offscreen limit. Index 0 must stay stories and index
     * 1 files, to match the positions in the pager adapter.
     */
    private String[] pageTitles;
    private TabLayout tabLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered in onStart, after onCreateView has set tabLayout, so onTintChanged always
        // finds the tab strip.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintTabLayout(tabLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_history, container, false);
        ViewPager viewPager = (ViewPager) root.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) root.findViewById(R.id.tabLayout);
        pageTitles = new String[2];
        pageTitles[0] = getResources().getString(R.string.recent_stories).toUpperCase(Locale.getDefault());
        pageTitles[1] = getResources().getString(R.string.recent_files).toUpperCase(Locale.getDefault());
        // Uses the child fragment manager, so the page fragments are nested inside this fragment
        // and follow its lifecycle.
        pagerAdapter = new HistoryPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // With a limit equal to the page count, no page is dropped while swiping between tabs.
        viewPager.setOffscreenPageLimit(pageTitles.length);
        viewPager.setPageMargin(getResources().getDimensionPixelOffset(R.dimen.tiny));
        // Builds the tabs from the adapter's getPageTitle values and keeps tab selection and pager
        // position in step.
        tabLayout.setupWithViewPager(viewPager);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The fragment object survives configuration changes, so pageTitles and pagerAdapter are
        // kept as fields.
        setRetainInstance(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // state is only saved below API 11
        int SDK_INT = android.os.Build.VERSION.SDK_INT;
        // super is called only below API 11. On newer versions nothing is written to outState
        // here.
        if(SDK_INT < 11) {
            super.onSaveInstanceState(outState);
        }
    }

    class HistoryPagerAdapter extends FragmentPagerAdapter {

        /**
         * These final fields have constant initializers, which makes them constant variables, so
         * they can be used as case labels in getItem.
         */
        private final int storiesPosition = 0;
        private final int filesPosition = 1;

        public HistoryPagerAdapter(FragmentManager supportFragmentManager) {
            super(supportFragmentManager);
        }


        @Override
        public int getCount() {
            return pageTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls getItem only when no fragment exists yet for a position,
            // so each page is created once per fragment manager.
            final ListFragment fragment;
            switch (position) {
                case storiesPosition: {
                    fragment = new HistoryStoriesFragment();
                    break;
                }
                case filesPosition: {
                    fragment = new HistoryFilesFragment();
                    break;
                }
                default: {
                    // Any position other than 0 or 1 throws.
                    throw new IllegalArgumentException("Unknown page index");
                }
            }
            return fragment;
        }
    }
}
