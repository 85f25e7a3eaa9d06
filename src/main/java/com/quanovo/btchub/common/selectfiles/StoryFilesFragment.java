/*
 * Lists stories that contain files, each expandable into its files, and lets the user pick files
 * to share as ClipData. A CursorLoader supplies the story cursor, filtered by the text in the
 * filter field. Every edit restarts the loader, and bindCursor hands the same filter to
 * StoryFilesAdapter for its per-story file queries. The selection lives in the adapter, and
 * getClipData turns it into URIs. Tint changes are received only while the fragment is started.
 */
package com.quanovo.btchub.common.selectfiles;

import android.content.ClipData;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.dialogs.SelectFilesActivity;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;

public class StoryFilesFragment extends Fragment implements
        LoaderManager.LoaderCallbacks,
        SelectFilesActivity.SelectableFragment, TintChangeListener {
    private static final String TAG = StoryFilesFragment.class.getSimpleName();
    private ExpandableListView storyList;
    private EditText filterInput;
    private StoryFilesAdapter adapter;
    private String filterText;

    public static StoryFilesFragment newInstance() { return new StoryFilesFragment(); }
    public StoryFilesFragment() {}

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() { ColorTinter.getInstance().tintEditText(filterInput);}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restartLoader, unlike initLoader, discards any earlier load with this id, so each new
        // fragment instance runs a fresh query.
        getLoaderManager().restartLoader(R.id.loader_select_story_files, null ,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup ui
        View contentView = inflater.inflate(R.layout.frag_story_files_selection, container, false);
        storyList = (ExpandableListView)contentView.findViewById(android.R.id.list);
        // The hosting activity must implement SelectionChangeListener, or this cast throws
        // ClassCastException.
        adapter = new StoryFilesAdapter(this.getActivity(), (SelectionChangeListener) getActivity());
        storyList.setAdapter(adapter);

        // filter text updater
        filterInput = (EditText) contentView.findViewById(R.id.editText_filter);
        filterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // onCreateLoader reads this field, so it must be set before the restart. Each
                // keystroke triggers a new story query.
                filterText = s.toString();
                getLoaderManager().restartLoader(R.id.loader_select_story_files, null, StoryFilesFragment.this);
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });

        return contentView;
    }

    /**
     * Returns null when nothing is selected. Otherwise the first file's URI creates the ClipData
     * with an empty label, and each further file adds an item. The item order follows the
     * adapter's HashSet, not the order of selection.
     */
    @Override
    public ClipData getClipData() {
        // the clip data to return
        ClipData clipData = null;
        // for each selected file
        for (HubFile file : adapter.getSelectedFiles()) {
            // if this is the first file in the selection
            if (clipData == null) {
                // create a new RawUri clip data with the uri for the file
                clipData = ClipData.newRawUri("", file.getUri());
            }
            // for following files in the selection
            else {
                // add uri of the file to clip data
                clipData.addItem(new ClipData.Item(file.getUri()));
            }
        }
        return clipData;
    }

    @Override
    public boolean hasSelection() { return !adapter.getSelectedFiles().isEmpty(); }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // select all stories with files (matching the filter if there is one)
        String filter = (filterText == null || filterText.length() <= 0) ? "" : " AND description LIKE ?";
        // The filter text is wrapped in % wildcards and bound as a parameter, so for example
        // budget becomes %budget% and matches any description containing it.
        String[] selectionArgs = filter.length() > 0 ? new String[]{"%" + filterText + "%"} : null;
        // A story qualifies when the correlated subquery counts at least one file row for it. With
        // a filter, at least one of its files must match, so stories whose files all fail the
        // filter are left out. Results are sorted by title.
        String where = "(SELECT COUNT(*) FROM files" +
                " WHERE story_id = stories._id" +
                filter + ") > 0";
        return new CursorLoader(getActivity(), Story.D.URI,
                null,
                where,
                selectionArgs,
                "title");
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        bindCursor(loader, (Cursor) o);
    }

    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        // The filter is given to the adapter before the cursor changes, so file queries for the
        // new groups use the same filter as this story query.
        adapter.setFilterText(filterText);
        adapter.changeCursor(cursor);

        // Hide the loading indicator and show the list, if the view still exists.
        View view = getView();
        if (view != null) {
            view.findViewById(R.id.loading).setVisibility(View.INVISIBLE);
            view.findViewById(android.R.id.list).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Releasing the cursor here keeps the adapter from holding one that the loader is about to
     * close.
     */
    @Override
    public void onLoaderReset(Loader loader) { adapter.changeCursor(null); }
}
