/*
 * Hosts the search screen: an EditText placed as the action bar's custom view is the query box,
 * and a SearchFragment shows the results. When the layout has frame_left_container, a
 * SearchGroupsFragment list offers the result groups; otherwise a Spinner in the layout does.
 * Either choice becomes a Bundle holding the adapter item id under ARG_KEY_TYPE and reaches
 * SearchFragment.filterByType through onSearchGroupSelected. SearchFragment sends result lists
 * back through updateResults, which hands them to whichever group adapter is in use. The activity
 * listens for tint changes only between onStart and onStop.
 */
package com.quanovo.btchub.search;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.SearchResultItem;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.screenlock.ControlActivity;

import java.util.ArrayList;

public class SearchActivity extends ControlActivity implements TintChangeListener, SearchGroupsFragment.OnSearchGroupSelectedListener {
    public static final String TAG = SearchActivity.class.getSimpleName();
    /**
     * These labels are resolved once, when the class is loaded, through App.getContext(). That
     * context must therefore exist before this class is first used, and the strings keep the
     * locale that was active at that moment.
     */
    public static final String BOOKMARKED = App.getContext().getString(R.string.bookmarked);
    public static final String ALL = App.getContext().getString(R.string.all);
    public static final String COMMENTS = App.getContext().getString(R.string.comments);
    public static final String EVENTS = App.getContext().getString(R.string.events);
    public static final String FEEDS = App.getContext().getString(R.string.feeds);
    public static final String FILES = App.getContext().getString(R.string.files);
    public static final String PEOPLE = App.getContext().getString(R.string.people);
    public static final String STORIES = App.getContext().getString(R.string.stories);
    public static final String TAGS = App.getContext().getString(R.string.tags);
    public static final String SEARCH_RESULTS = App.getContext().getString(R.string.search_results);

    private SearchFragment searchFragment;
    private SearchGroupsFragment groupsFragment;
    private EditText searchEdit;
    private Spinner spinner;
    /**
     * -1 means no spinner item has been chosen yet. On that first resume, onResume selects item 0.
     */
    private int selectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_TheHub);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_search);

        // The query box is built in code, not in the layout. SearchFragment fetches it later with
        // getSupportActionBar().getCustomView().
        searchEdit = new EditText(this);
        searchEdit.setHint(getString(R.string.search));
        searchEdit.setSingleLine();
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The DONE action hides the keyboard and is consumed by returning true. Any other
                // action returns false, so its default handling still runs.
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewUtils.hideKeyboard(searchEdit);
                    handled = true;
                }
                return handled;
            }
        });

        ActionBar bar = getSupportActionBar();
        // SearchFragment reads the query box back from the action bar's custom view, so the box
        // must be installed here for the fragment to find it.
        if(bar!=null) {
            Toolbar.LayoutParams al = new Toolbar.LayoutParams(Toolbar.LayoutParams.MATCH_PARENT, Toolbar.LayoutParams.WRAP_CONTENT);
            bar.setCustomView(searchEdit, al);
            bar.setDisplayShowCustomEnabled(true);
        }

        spinner = (Spinner)findViewById(R.id.spinner);
        // The spinner exists only in the single-pane layout. When it is null, getSearchAdapter
        // uses the groups list's adapter instead.
        if(spinner!=null) {
            spinner.setAdapter(new SearchResultsAdapter(this));
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // The group type sent is the adapter item id l, not the position i. For
                    // example, an item whose id is 3 sends ARG_KEY_TYPE 3.
                    selectedPosition = i;
                    spinner.setSelection(selectedPosition);
                    Bundle args = new Bundle();
                    args.putLong(SearchFragment.ARG_KEY_TYPE, l);
                    onSearchGroupSelected(args);
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }

        // The query comes from the launching intent and may be null. SearchFragment then simply
        // has no initial text to put in the box.
        String searchString = getIntent().getStringExtra(SearchFragment.ARG_SEARCH_STRING);
        searchFragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(SearchFragment.ARG_SEARCH_STRING, searchString);
        searchFragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        if(findViewById(R.id.frame_left_container) != null) {
            // wide layout: groups list on the left, results on the right
            groupsFragment = new SearchGroupsFragment();
            ft.add(R.id.frame_left_container, groupsFragment, SearchGroupsFragment.class.getSimpleName());
            ft.add(R.id.frame_right_container, searchFragment, SearchFragment.class.getSimpleName());
        }else {
            // In the single-pane layout only the results fragment is added, so groupsFragment
            // stays null.
            ft.add(R.id.frame_container, searchFragment, SearchFragment.class.getSimpleName());
        }

        // Commit runs the transaction later, so the fragments create their views after the custom
        // view above is already set.
        ft.commit();
        searchEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if(actionId == EditorInfo.IME_ACTION_DONE) {
                    ViewUtils.hideKeyboard(searchEdit);
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the removal in onStop, so tint callbacks reach the activity only while it is
        // started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(spinner != null) {
            // On the first resume item 0 is selected. After that, the stored position is reapplied
            // only when the spinner shows a different one.
            if (selectedPosition == -1) {
                spinner.setSelection(0);
            }else{
                if(spinner.getSelectedItemPosition() != selectedPosition){
                    spinner.setSelection(selectedPosition);
                }
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rtn;

        switch(item.getItemId()) {

            case android.R.id.home:
                // Home/up simply closes the activity instead of navigating to a parent screen.
                this.finish();
                rtn = true;
                break;
            default:
                rtn = super.onOptionsItemSelected(item);
        }

        return rtn;
    }

    @Override
    public void onSearchGroupSelected(Bundle args) {
        // Both the spinner and the groups list route their choice here.
        searchFragment.filterByType(args);
    }

    public void updateResults(ArrayList<SearchResultItem>[] results) {
        // The adapter can still be null when the groups list's adapter has not yet been set in
        // onActivityCreated. Such updates are skipped.
        SearchResultsAdapter adapter = getSearchAdapter();
        if(adapter != null){
            adapter.setLists(results);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onTintChanged() {
        ColorTinter tinter = ColorTinter.getInstance();
        if(spinner!=null) {
            tinter.tintSpinner(spinner);
        }
        // notifyDataSetChanged makes the group rows rebind, so they pick up the new colors.
        getSearchAdapter().notifyDataSetChanged();
        ColorTinter.getInstance().tintActivity(this);
    }

    private SearchResultsAdapter getSearchAdapter(){
        // Uses the spinner's adapter in the single-pane layout and the groups list's adapter
        // otherwise. Both are cast to SearchResultsAdapter.
        return spinner!=null ? (SearchResultsAdapter)spinner.getAdapter() : (SearchResultsAdapter)groupsFragment.getListAdapter();
    }

    public EditText getSearchEditText(){
        // SearchGroupsFragment uses this to hide the keyboard after a group is tapped.
        return searchEdit;
    }
}
