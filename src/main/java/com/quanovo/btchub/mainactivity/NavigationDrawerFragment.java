/*
 * Builds the side drawer: a fixed grid of shortcut buttons above a list of tabs and, optionally,
 * web links. A cursor loader merges a header row, the tab rows, and, when web tabs are enabled, a
 * second header and the link rows. The adapter tells headers from tabs and links by sentinel _id
 * values and by the columns each row has. Configuration preference changes either reload that list
 * or rebuild the button grid. Button clicks and row clicks go to the host activity through
 * NavigationCallbacks, and the two kinds of selection are kept exclusive: choosing one clears the
 * other. Listeners are registered in onStart and removed in onStop.
 */
package com.quanovo.btchub.mainactivity;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MergeCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.loaders.MergeCursorLoader;
import com.quanovo.btchub.common.models.Entity;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Link;
import com.quanovo.btchub.common.models.TabOrLink;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.MatrixCursor;

/**
 * Navigation drawer fragment
 */
public class NavigationDrawerFragment extends Fragment
        implements LoaderManager.LoaderCallbacks, HeaderRefreshListener, TintChangeListener {
    private static final String TAG = NavigationDrawerFragment.class.getSimpleName();
    /**
     * Navigation callbacks pass action to the activity
     */
    private FragmentActivity activity;
    private NavigationDrawerAdapter adapter;
    private ListView listView;
    private GridLayout buttonGrid;
    private Button homeButton;
    private Button peopleButton;
    private Button favoritesButton;
    private Button feedsButton;
    private Button myFilesButton;
    private ImageView companyLogo;
    private NavigationClickListener clickListener;
    /**
     * _id of the list row drawn as checked; compared against each row's _id in getView.
     */
    private int selectedId;
    /**
     * Points at this fragment itself; it is passed to initLoader and restartLoader.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;
    private android.content.SharedPreferences.OnSharedPreferenceChangeListener configChangeListener;
    /**
     * Preference keys this fragment reacts to; changes to any other key are ignored by
     * configChangeListener.
     */
    private List<String> prefKeys;

    /**
     * Passes the loaded cursor on to the drawer list.
     */
    @Override
    public void onLoadFinished(Loader loader, Object cursor) {
        // The raw LoaderCallbacks signature gives an Object, so it is cast to Cursor here.
        swapNavigationCursor(loader, (Cursor) cursor);
    }

    /**
     * Stores the id and redraws the rows so getView can move the checked state; adapter must
     * already exist, so this requires onActivityCreated to have run.
     */
    public void setSelectedId(int selectedId) {
        this.selectedId = selectedId;
        adapter.notifyDataSetChanged();
    }

    /**
     * Reloads the drawer list.
     */
    private void restartNavigationLoader() {
        // restartLoader discards the old loader and queries again, so flags read in
        // loadInBackground are picked up fresh.
        getLoaderManager().restartLoader(R.id.loader_navigation_drawer, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        prefKeys = new ArrayList<>();
        prefKeys.add("configuration_bundle_has_web_tabs");
        prefKeys.add("configuration_bundle_has_people");
        prefKeys.add("configuration_bundle_has_favourites");
        prefKeys.add("configuration_bundle_has_home");
        prefKeys.add("configuration_bundle_has_feeds");
        prefKeys.add("configuration_bundle_has_my_files");
        prefKeys.add("configuration_bundle_has_personal_content");

        // Kept in a field so initLoader and restartLoader get typed callbacks even though the
        // interface is implemented raw.
        loaderCallbacks = this;
        configChangeListener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
                if (prefKeys.contains(key)) {
                    // These two flags change the loader's query (link section and personal-tab
                    // filter), so only they need a reload; the other flags only change which
                    // buttons are shown.
                    if ("configuration_bundle_has_web_tabs".equalsIgnoreCase(key)
                            || "configuration_bundle_has_personal_content".equalsIgnoreCase(key)) {
                        restartNavigationLoader();
                    } else {
                        rebuildButtonGrid();
                    }
                }
            }
        };
    }

    @Override
    public void refreshHeaders() {
        // Custom names can change the header text built in loadInBackground, so the list is
        // reloaded.
        restartNavigationLoader();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment is registered here both for tint changes and, as a HeaderRefreshListener,
        // for custom name changes.
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(configChangeListener);
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(logoPrefsListener);
    }

    /**
     * React to logo setting changes.
     */
    private final android.content.SharedPreferences.OnSharedPreferenceChangeListener logoPrefsListener = new android.content.SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(android.content.SharedPreferences sharedPreferences, String key) {
            // The logo lives in the list header view created in onCreateView; this listener is
            // only registered between onStart and onStop, while that view exists.
            if ("device_logo".equals(key)) {
                companyLogo.setImageDrawable(ImageProcessor.getLogoDrawable());
            }
        }
    };

    @Override
    public void onStop() {
        super.onStop();
        // Unregisters every listener added in onStart, so no callback reaches the fragment after
        // it stops.
        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(logoPrefsListener);
        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(configChangeListener);
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public void onTintChanged() {
        // Tint goes straight onto the five buttons; list rows are re-tinted when
        // notifyDataSetChanged makes getView run again.
        ColorTinter colorTinter = ColorTinter.getInstance();
        colorTinter.tintButton(homeButton);
        colorTinter.tintButton(peopleButton);
        colorTinter.tintButton(favoritesButton);
        colorTinter.tintButton(feedsButton);
        colorTinter.tintButton(myFilesButton);

        // The adapter is created only in onActivityCreated, so this guards against a tint change
        // arriving before that.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstance) {
        View v = layoutInflater.inflate(R.layout.frag_navigation_drawer, viewGroup, false);
        clickListener = new NavigationClickListener();

        listView = (ListView) v.findViewById(R.id.list_view_nav_drawer);
        // Inflated with listView as parent so its layout params fit a list, but not attached;
        // addHeaderView adds it as list position 0.
        View listViewHeader = layoutInflater.inflate(R.layout.view_navigation_drawer_header, listView, false);
        companyLogo = (ImageView) listViewHeader.findViewById(R.id.company_icon);
        companyLogo.setImageDrawable(ImageProcessor.getLogoDrawable());
        // Because of this header, adapter position p shows as list position p + 1; getView and
        // onItemClick depend on that offset.
        listView.addHeaderView(listViewHeader);

        listView.setOnItemClickListener(clickListener);

        buttonGrid = (GridLayout) v.findViewById(R.id.GridLayout);
        homeButton = (Button) v.findViewById(R.id.btn_home);
        homeButton.setOnClickListener(clickListener);
        peopleButton = (Button) v.findViewById(R.id.btn_people);
        peopleButton.setOnClickListener(clickListener);
        favoritesButton = (Button) v.findViewById(R.id.btn_favorites);
        favoritesButton.setOnClickListener(clickListener);
        feedsButton = (Button) v.findViewById(R.id.btn_feeds);
        feedsButton.setOnClickListener(clickListener);
        myFilesButton = (Button) v.findViewById(R.id.btn_my_files);
        myFilesButton.setOnClickListener(clickListener);
        // Called once the buttons are found so the grid shows only the sections enabled in the
        // configuration.
        rebuildButtonGrid();

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Cached so click handlers can reach the host; cleared again in onDetach.
        activity = getActivity();
        adapter = new NavigationDrawerAdapter(getActivity());
        listView.setAdapter(adapter);

        // The adapter must be set before the loader starts, since onLoadFinished swaps a cursor
        // into it.
        getLoaderManager().initLoader(R.id.loader_navigation_drawer, null, loaderCallbacks);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // After detach, activity is null, and the click handlers cast it without a check.
        activity = null;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> loader;
        switch (id) {
            case R.id.loader_navigation_drawer:
                // Uses the application context's resolver in the background thread, not the
                // activity.
                loader = new MergeCursorLoader(getActivity()) {
                    @Override
                    public Cursor loadInBackground() {
                        ContentResolver cr = App.getContext().getContentResolver();

                        ConfigurationBundlePreferenceContainer conf = ConfigurationBundlePreferenceContainer.getInstance();
                        final ConfigurationBundlePreferenceContainer.CustomNames names = conf.getCustomNames();
                        // The tabs header gets _id Integer.MAX_VALUE and the web header
                        // Integer.MAX_VALUE - 1; getView uses these ids to recognise headers. Its
                        // text is the custom name when set, otherwise the string resource.
                        Cursor tabsHeader = createRowCursor(names != null ? names.getTabs() : getString(R.string.tabs), Integer.MAX_VALUE);

                        //hide personal tabs
                        String selection = null;
                        String[] selectionArgs = null;
                        // With personal content disabled, only rows with is_personal = 0 are
                        // returned; otherwise selection stays null and all tabs are returned.
                        if (!conf.hasPersonalContent()) {
                            selection = "is_personal=?";
                            selectionArgs = new String[]{"0"};
                        }
                        Cursor tabs = cr.query(HubTab.D.URI, null,
                                selection, selectionArgs,
                                HubDataAccess.getInstance().buildOrderClause(null, "tabs", "name", true));

                        Cursor[] cursors;
                        // With web tabs disabled, the web header and the links are left out
                        // entirely, not just hidden.
                        if (conf.hasWebTabs()) {
                            Cursor webLinksHeader = createRowCursor(App.getContext().getResources().getString(R.string.web), Integer.MAX_VALUE - 1);
                            Cursor links = cr.query(Link.D.URI, null,
                                    null, null,
                                    HubDataAccess.getInstance().buildOrderClause(null, "links", "name", true));

                            // Order here is the list order: tabs header, tabs, web header, links,
                            // each sorted by name through buildOrderClause.
                            cursors = new Cursor[]{tabsHeader, tabs, webLinksHeader, links};
                        } else {
                            cursors = new Cursor[]{tabsHeader, tabs};
                        }

                        // MergeCursor reports the columns of whichever sub-cursor the current row
                        // comes from, so header rows expose only _id and name.
                        return new MergeCursor(cursors);
                    }

                    // Builds a one-row cursor with columns _id and name; for example ("Web",
                    // Integer.MAX_VALUE - 1) gives a single header row.
                    private Cursor createRowCursor(String name, int id) {
                        String[] cols = {"_id", "name"};
                        MatrixCursor matrixCursor = new MatrixCursor(cols);
                        matrixCursor.addRow(new Object[]{id, name});
                        return matrixCursor;
                    }
                };
                break;
            default:
                // Only the drawer loader id is supported; any other id fails at once.
                throw new IllegalArgumentException();
        }
        return loader;
    }

    public void swapNavigationCursor(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case R.id.loader_navigation_drawer:
                // swapCursor does not close the previous cursor; the loader manages closing it.
                adapter.swapCursor(cursor);

                break;
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Drops the cursor so the list stops reading data the loader is about to release.
        adapter.swapCursor(null);
    }

    public void rebuildButtonGrid() {
        ConfigurationBundlePreferenceContainer conf = ConfigurationBundlePreferenceContainer.getInstance();
        // All buttons are removed first and then added back in a fixed order: home, favourites,
        // feeds, my files, people. Hidden sections are simply not added.
        buttonGrid.removeAllViews();
        if (conf.hasHome()) {
            buttonGrid.addView(homeButton);
        }
        if (conf.hasFavourites()) {
            buttonGrid.addView(favoritesButton);
        }
        if (conf.hasFeeds()) {
            buttonGrid.addView(feedsButton);
        }
        if (conf.hasMyFiles()) {
            buttonGrid.addView(myFilesButton);
        }
        if (conf.hasPeople()) {
            buttonGrid.addView(peopleButton);
        }
    }

    /**
     * Maps a cursor row to its Entity by the columns it has
     *
     * @return Entity, or null for header rows
     */
    private Entity entityFromCursor(Cursor c) {
        // Header rows come from the two-column MatrixCursor, so a missing featured_img_url column
        // marks a header.
        if (c.getColumnIndex("featured_img_url") == -1) {
            return null;
        }

        // Of the remaining rows, only the links query has a url column; any other row is treated
        // as a tab.
        if (c.getColumnIndex("url") != -1) {
            return Entity.Link;
        } else {
            return Entity.Tab;
        }
    }

    /**
     * Shows a toast naming the Integer tag of the clicked view.
     */
    View.OnClickListener tabInfoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            MainActivityLauncher.showTabInfoUnavailable((Integer) v.getTag());
        }
    };

    class NavigationClickListener implements View.OnClickListener, AdapterView.OnItemClickListener {
        @Override
        public void onClick(View v) {
            // The host decides whether the button was handled; only then is the button marked and
            // the list selection reset to 0.
            if (((NavigationCallbacks) activity).onButtonClicked(v.getId())) {
                selectButton(v.getId());
                setSelectedId(0);
            }
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The logo header at list position 0 was added with no data object, so its item is
            // null; that click is logged and ignored.
            Cursor cursor = (Cursor) parent.getItemAtPosition(position);
            if (cursor == null) {
                Crashlytics.getInstance().core.logException(new IllegalArgumentException("cursor null, position: " + position));
                return;
            }

            Entity entity = entityFromCursor(cursor);
            if (entity == null) {
                return; //header click means do nothing
            }

            Intent intent;
            TabOrLink tabOrLink;

            String idName;
            // The row is read into a HubTab or a Link, and the matching extra key is chosen for
            // the case where the host is not MainActivity.
            if (Entity.Tab.equals(entity)) {
                tabOrLink = new HubTab(cursor);
                idName = "tab_id";
            } else if (Entity.Link.equals(entity)) {
                tabOrLink = new Link(cursor);
                idName = "link_id";
            } else {
                throw new IllegalArgumentException("Not supported entity " + entity);
            }

            // The list check mark moves to this row before navigation begins.
            setSelectedId(tabOrLink.getId());

            // Inside MainActivity the callback opens the item in place; any other host starts
            // MainActivity with the id as an extra.
            if (activity instanceof MainActivity) {
                ((NavigationCallbacks) activity).openTabOrLink(tabOrLink);
            } else {
                intent = new Intent(activity, com.quanovo.btchub.mainactivity.MainActivity.class);
                intent.putExtra(idName, tabOrLink.getId());
                startActivity(intent);
            }

            // A list row and a grid button are never marked at the same time.
            clearButtonSelection();
        }
    }

    class NavigationDrawerAdapter extends CursorAdapter {

        public NavigationDrawerAdapter(Context context) {
            // Starts with no cursor and autoRequery on; the cursor comes later through swapCursor.
            super(context, null, true);
            mContext = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            Cursor cursor = getCursor();
            // getView is overridden completely, so the cursor is positioned here by hand, and
            // newView and bindView are never used.
            cursor.moveToPosition(position);

            int id = cursor.getInt(cursor.getColumnIndex("_id"));

            // A recycled view with no feature image is a header view, so it cannot be reused for a
            // tab or link row, and the reverse also holds.
            boolean wrongView = false;
            //header views have no feature image
            if (convertView != null) {
                View fv = convertView.findViewById(R.id.imageView_feature);
                if (fv == null) {
                    wrongView = true;
                }
            }

            ColorTinter colorTinter = ColorTinter.getInstance();
            View v;
            if (id == Integer.MAX_VALUE || id == Integer.MAX_VALUE - 1) { //header row
                // A header row inflates a new header layout unless the recycled view is already a
                // header.
                if (convertView == null || !wrongView) {
                    convertView = ViewUtils.inflaterFor(parent.getContext()).inflate(R.layout.list_item_nav_drawer_header, parent, false);
                }

                v = convertView;
            } else { //tab row
                if (convertView == null || wrongView) {
                    convertView = ViewUtils.inflaterFor(parent.getContext()).inflate(R.layout.list_item_nav_drawer_item, parent, false);
                }
                // The info button's click listener is set again on every bind, and the button is
                // made non-focusable so the row itself stays clickable.
                convertView.findViewById(R.id.btn_tab_info).setOnClickListener(tabInfoClickListener);
                convertView.findViewById(R.id.btn_tab_info).setFocusable(false);
                v = convertView;

                // Rows with a url column are links and get the web placeholder; tabs get the tab
                // placeholder.
                int backgroundResId = cursor.getColumnIndex("url") != -1 ? R.drawable.im_generic_tab_web_list : R.drawable.im_generic_tab_list;
                ImageProcessor.loadFileIconByName(mContext, cursor.getString(cursor.getColumnIndex("featured_img_filename")), (ImageView) v.findViewById(R.id.imageView_feature), ImageProcessor.IconSize.Tiny, backgroundResId);
            }

            TextView listItemText = (TextView) v.findViewById(R.id.textView_title);
            listItemText.setText(cursor.getString(cursor.getColumnIndex("name")));

            LinearLayout layout = (LinearLayout) v;
            // The row's _id is stored as an Integer tag on the layout's second child.
            layout.getChildAt(1).setTag(cursor.getInt(cursor.getColumnIndex("_id")));

            if (id != Integer.MAX_VALUE && id != Integer.MAX_VALUE - 1) {
                //tint only tab and link titles, not the headers
                colorTinter.tintTextAll(listItemText);
            }

            if (selectedId == id) {
                // The + 1 skips the logo header view: adapter position 2 is list position 3.
                listView.setItemChecked(position + 1, true);
            } else {
                listView.setItemChecked(position + 1, false);
            }

            return v;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Never reached through getView; throwing makes any other use fail loudly.
            throw new IllegalArgumentException();
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Clears every button, then marks the one whose view id matches; an unknown id leaves all of
     * them cleared.
     */
    public void selectButton(int id) {
        clearButtonSelection();
        if (id == R.id.btn_people) {
            peopleButton.setSelected(true);
        } else if (id == R.id.btn_favorites) {
            favoritesButton.setSelected(true);
        } else if (id == R.id.btn_feeds) {
            feedsButton.setSelected(true);
        } else if (id == R.id.btn_my_files) {
            myFilesButton.setSelected(true);
        } else if (id == R.id.btn_home) {
            homeButton.setSelected(true);
        }
    }

    /**
     * Clears only the grid buttons; the list check mark is handled separately through selectedId.
     */
    private void clearButtonSelection() {
        peopleButton.setSelected(false);
        favoritesButton.setSelected(false);
        feedsButton.setSelected(false);
        myFilesButton.setSelected(false);
        homeButton.setSelected(false);
    }

    public interface NavigationCallbacks {
        /**
         * Callback for when a navigation drawer item has been selected.
         */
        void openTabOrLink(TabOrLink tabOrLink);

        /**
         * Returns true when the host handled the button click; only then does the drawer move its
         * selection to that button.
         */
        boolean onButtonClicked(int id);
    }
}
