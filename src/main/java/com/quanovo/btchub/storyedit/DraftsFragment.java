/*
 * Lists up to ten local draft stories, most recently viewed first, and lets the user reopen one in
 * the editor or delete it. Drafts are the story rows with a negative id. Each onStart builds a new
 * adapter and creates the loader, and onStop destroys the loader. Loader results and resets both
 * go through setCursor, which also hides the list when it has no rows.
 */
package com.quanovo.btchub.storyedit;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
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

public class DraftsFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    public static final String TAG = DraftsFragment.class.getSimpleName();

    private ListView listView;
    private CursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_listview, container, false);
        v.setBackgroundResource(android.R.color.white);
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // setupList runs first so the adapter exists by the time onLoadFinished calls setCursor.
        setupList();
        getActivity().getSupportLoaderManager().initLoader(R.id.loader_drafts, null, this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader releases its cursor; the next onStart creates a fresh one.
        getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_drafts);
    }

    private void setupList() {
        listView = getListView();
        adapter = new DraftsAdapter(getActivity(), null, false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row id becomes the story id, and newFile true leaves mode_visual unset; the
                // -1 and null arguments leave the other extras out.
                StoryOpener.startEditor(getActivity(), (int) id, true, null, 
                        null, -1, null, null, null, -1, false, -1);
            }
        });
    }

    private void setCursor(Cursor cursor) {
        adapter.changeCursor(cursor);
        boolean hasContent = adapter.getCount() > 0;
        // An empty or null cursor hides the list.
        getListView().setVisibility(hasContent ? View.VISIBLE : View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Loader<Cursor> result = null;
        
        switch (id) {
        case R.id.loader_drafts:
            Uri uri = Story.Columns.URI;
            // Only rows with a negative id are selected, and the limit is appended to the sort
            // order, so the list holds at most ten rows ordered by last_viewed descending.
            String selection = BaseColumns._ID + " < 0 ";
            String sortOrder = "last_viewed DESC LIMIT 10";
            result = new CursorLoader(getActivity(), uri, null, selection, null, sortOrder);
            break;
        default:
            // Any loader id other than the drafts loader is rejected.
            throw new IllegalArgumentException("Wrong id");
        }
        
        return result;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        showCursor(loader, data);
    }

    /**
     * Results from any other loader are ignored.
     */
    public void showCursor(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case R.id.loader_drafts:
            setCursor(data);
            break;
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case R.id.loader_drafts:
            setCursor(null);
            break;
        }
    }

    private class DraftsAdapter extends CursorAdapter {
        
        /**
         * Reassigned on every newView and bindView call; it only carries the current row's holder
         * within one call.
         */
        private ViewHolder holder;
        
        public DraftsAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }
        
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            holder = new ViewHolder();
            View v = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_light_del, parent, false);
            
            holder.icon = ((ImageView) v.findViewById(R.id.imageView_icon));
            
            holder.title = ((TextView) v.findViewById(R.id.textView_title));

            holder.deleteButton = v.findViewById(R.id.frameLayout_del);
            
            // Keyed by R.id.holder so bindView can get the views back without looking them up
            // again.
            v.setTag(R.id.holder, holder);
            
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Captured as final so the delete listener deletes the row it was bound to, not the
            // row the cursor points at later.
            final int id = cursor.getInt(cursor.getColumnIndex(BaseColumns._ID));
            holder = (ViewHolder) view.getTag(R.id.holder);

            holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            
            holder.deleteButton.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                    StoryOpener.deleteStory(id, getActivity());
                }
            });
            
            // A Story built from the current row supplies the data that loadIcon needs.
            Story story = new Story(cursor);
            StoryOpener.loadIcon(context, story, holder.icon, ImageProcessor.IconSize.Small);
        }
        
        class ViewHolder {
            public ImageView icon;
            public TextView title;
            public View deleteButton;
        }
    }
}
