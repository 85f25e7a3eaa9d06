/*
 * A fragment showing tabbed pages whose titles and page fragments come from a subclass. Titles are
 * read once in onCreate; onCreateView builds the ViewPager and TabLayout around an adapter on the
 * child fragment manager. Pages are created all at once, on the adapter's first request. Between
 * onStart and onStop the fragment listens to the configuration container for tint changes and
 * header refreshes, which retint the tabs or rebuild the tab titles while keeping the selected
 * page.
 */
package com.quanovo.btchub.common.views;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

public abstract class AbstractPagerFragment extends Fragment implements  HeaderRefreshListener, TintChangeListener {

    /**
     * Created once, on first getItem. Each index is a tab position, so the array must be at least
     * as long as tabTitles.
     */
    private Fragment[] pages;
    protected String[] tabTitles;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TabPagerAdapter adapter;

    /**
     * Called once in onCreate; its length sets the page count and the offscreen limit.
     */
    protected abstract String[] getTabTitles();

    /**
     * Called once, on the adapter's first getItem; the whole array is kept for the fragment's
     * lifetime.
     */
    protected abstract Fragment[] createPages();

    protected AbstractPagerFragment() {
        this.setRetainInstance(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabTitles = getTabTitles();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Registered in onStart and removed in onStop, so callbacks arrive only while started,
        // after onCreateView has set viewPager, tabLayout and adapter.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().addHeaderRefreshListener(this);

    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().removeHeaderRefreshListener(this);
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintTabLayout(tabLayout);
    }

    @Override
    public void refreshHeaders() {
        // notifyDataSetChanged makes the TabLayout rebuild its tabs from getPageTitle. The current
        // item is saved first and restored afterwards.
        int currentPage = viewPager.getCurrentItem();
        adapter.notifyDataSetChanged();
        viewPager.setCurrentItem(currentPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_pager, null);

        viewPager = (ViewPager) view.findViewById(R.id.viewPager);
        tabLayout = (TabLayout) view.findViewById(R.id.tabLayout);
        // The child fragment manager makes the pages children of this fragment, so they follow its
        // lifecycle.
        adapter = new TabPagerAdapter(getChildFragmentManager());

        // An offscreen limit equal to the tab count keeps every page alive once created instead of
        // destroying distant ones.
        viewPager.setOffscreenPageLimit(tabTitles.length);
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);

        return view;
    }

    private class TabPagerAdapter extends FragmentPagerAdapter {

        protected TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return tabTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter asks for a position only when its manager holds no fragment for
            // it yet. The first call fills the array for all positions.
            if(pages == null) pages = createPages();
            return pages[position];
        }
    }
}
