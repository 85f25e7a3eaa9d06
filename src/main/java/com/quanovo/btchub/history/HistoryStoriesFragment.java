/*
 * Shows the ten most recently viewed stories, newest first, and opens whichever story the user
 * taps. onStart starts a cursor loader on the activity's loader manager and attaches a new
 * adapter. Load results and resets both go through updateCursor, which swaps the cursor and hides
 * the list when it is empty. onStop destroys the loader. Each row shows the story title and an
 * icon that StoryOpener loads.
 */
package com.quanovo.btchub.history;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.story.StoryOpener;

public class HistoryStoriesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Set on every onStart to the fragment's own ListView.
     */
    private ListView listView;
    private CursorAdapter storiesAdapter;

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        handleLoadResult(cursorLoader, cursor);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_listview, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Uses the activity's loader manager, so this loader id must be unique within the
        // activity.
        getActivity().getSupportLoaderManager().initLoader(R.id.loader_recent_history_stories, null, this);
        setupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader releases its cursor. If data was delivered, onLoaderReset runs and
        // empties the adapter.
        getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_recent_history_stories);
    }

    private void setupList() {
        listView = getListView();
        storiesAdapter = new StoriesAdapter(getActivity(), null, false);
        listView.setAdapter(storiesAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter returns its own cursor moved to this position, so the Story is
                // built from the tapped row.
                final Cursor cursor = (Cursor) parent.getItemAtPosition(position);
                Story story = new Story(cursor);
                StoryOpener.launchStory(getActivity(), story);
            }
        });
    }



    public void updateCursor(Cursor cursor) {
        // changeCursor closes the old cursor. With null the count becomes 0 and the list is
        // hidden.
        storiesAdapter.changeCursor(cursor);

        final boolean hasContent = storiesAdapter.getCount() > 0;
        getListView().setVisibility(hasContent ? View.VISIBLE : View.GONE);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        switch (id) {
            case R.id.loader_recent_history_stories: {
                // The bound "0" leaves out stories that were never viewed.
                String selection = "last_viewed != ?";
                String[] selectionArgs = {String.valueOf(0)};
                // Latest views come first. The LIMIT is added to the sort-order string to cap the
                // result at ten rows.
                String sortOrder = "last_viewed DESC LIMIT 10";
                 loader = new CursorLoader(getActivity(), Story.Columns.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG,
                         null, selection, selectionArgs, sortOrder);
                break;
            }
        }
        // Unknown loader ids fall through the switch and are rejected here.
        if (loader == null) {
            throw new IllegalArgumentException("Wrong id");
        }
        return loader;
    }

    /**
     * Only the recent-stories loader updates the list, and other ids are ignored.
     */
    public void handleLoadResult(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.loader_recent_history_stories: {
                updateCursor(cursor);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case R.id.loader_recent_history_stories: {
                updateCursor(null);
                break;
            }
        }
    }


    private class StoriesAdapter extends CursorAdapter {

        public StoriesAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        /**
         * A scratch field overwritten on every call. Each row keeps its own holder in the view
         * tag.
         */
        private StoryViewHolder holder;

        @Override
        public View newView(final Context context, Cursor cursor, final ViewGroup parent) {
            holder = new StoryViewHolder();
            View v = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_light, parent, false);
            holder.icon = (ImageView) v.findViewById(R.id.imageView_icon);
            holder.title = (TextView) v.findViewById(R.id.textView_title);
            v.setTag(R.id.holder, holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            holder = (StoryViewHolder) view.getTag(R.id.holder);

            // getColumnIndexOrThrow throws if the title column is missing, unlike getColumnIndex,
            // which returns -1.
            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            // The Story is built from the row the cursor is on, so the icon matches this row's
            // title.
            Story story = new Story(cursor);

            StoryOpener.loadIcon(context, story, holder.icon, ImageProcessor.IconSize.Small);
        }


        class StoryViewHolder {
            public ImageView icon;
            public TextView title;
        }
    }
}
