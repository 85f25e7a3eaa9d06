/*
 * Shows up to ten previously viewed files, most recent first, as a list, and opens whichever file
 * the user taps. Each onStart starts a cursor loader on the activity's loader manager and builds a
 * new adapter. The loader callbacks pass each result to updateCursor, which swaps it into the
 * adapter and hides the list when it has no rows. onStop destroys the loader, so the next start
 * runs the query again. A tap turns the row id into a file record and hands it to a file opener.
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
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Fragment that displays a list of recently viewed files
 */
public class HistoryFilesFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Replaced by a new adapter on every onStart, and null before the first one, so updateCursor
     * must not run before setupList.
     */
    private CursorAdapter recentAdapter;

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
        // The loader lives in the activity's loader manager, not the fragment's own, so this id
        // must not be used by any other loader in the same activity.
        getActivity().getSupportLoaderManager().initLoader(R.id.loader_recent_history_files, null, this);
        setupList();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Destroying the loader releases its cursor. If data was already delivered, onLoaderReset
        // runs and clears the adapter through updateCursor(null).
        getActivity().getSupportLoaderManager().destroyLoader(R.id.loader_recent_history_files);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupList() {
        recentAdapter = new RecentFilesAdapter(getActivity(), null, false);
        getListView().setAdapter(recentAdapter);
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter reports the row's _id column as the item id, so this is the file's
                // database id, narrowed to int for the lookup.
                HubFile file = HubDataAccess.getInstance().getHubFile((int) id);
                HubFileOpener fileOpener = FileOpener.forHubFile(file);
                fileOpener.openFile(getActivity(), true, false);
            }
        });
    }


    /**
     * changeCursor closes the previous cursor. A null cursor gives a count of 0, so the list is
     * set to GONE rather than showing empty rows.
     */
    public void updateCursor(final Cursor cursor) {
        recentAdapter.changeCursor(cursor);
        final boolean hasContent = recentAdapter.getCount() > 0;
        getListView().setVisibility(hasContent ? View.VISIBLE : View.GONE);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {

        Loader<Cursor> loader = null;
        switch (id) {
            case R.id.loader_recent_history_files: {
                // The bound argument "0" excludes files whose last_viewed is zero, so only files
                // that have been opened appear.
                String selection = "last_viewed!=? ";
                String[] params = new String[]{String.valueOf(0)};
                // Descending last_viewed puts the latest file first. The LIMIT is added to the
                // sort-order string to cap the result at ten rows.
                String sortOrder = "last_viewed DESC LIMIT 10";
                loader = new CursorLoader(getActivity(), HubFile.FilesContract.URI,
                        null, selection, params, sortOrder);
                break;
            }
        }
        // Any id other than the recent-files loader reaches here with a null loader and is
        // rejected.
        if (loader == null) {
            throw new IllegalArgumentException("Wrong id");
        }
        return loader;
    }

    /**
     * Results from loaders with other ids are ignored.
     */
    public void handleLoadResult(Loader<Cursor> cursorLoader, Cursor cursor) {
        switch (cursorLoader.getId()) {
            case R.id.loader_recent_history_files: {
                updateCursor(cursor);
                break;
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case R.id.loader_recent_history_files: {
                updateCursor(null);
                break;
            }
        }
    }

    /**
     * Caches the row's icon and title views in the view tag, so bindView does not have to look
     * them up again.
     */
    class RecentFileHolder {
        public ImageView icon;
        public TextView title;
    }

    class RecentFilesAdapter extends CursorAdapter {

        public RecentFilesAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        /**
         * Only a scratch variable that newView and bindView overwrite. The holder for each row is
         * kept in that row's view tag under R.id.holder.
         */
        private RecentFileHolder holder;

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            holder = new RecentFileHolder();
            View v = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_light, parent, false);
            holder.icon = (ImageView) v.findViewById(R.id.imageView_icon);
            holder.title = (TextView) v.findViewById(R.id.textView_title);
            v.setTag(R.id.holder, holder);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            holder = (RecentFileHolder) view.getTag(R.id.holder);
            // The title is the description column plus "." plus the extension from the filename.
            // For example, description "Report" and filename "q3.pdf" give "Report.pdf" if
            // getFileExtension returns "pdf".
            String fileName = cursor.getString(cursor.getColumnIndex("filename"));
            String ext = FileTypes.getFileExtension(fileName);
            holder.title.setText(cursor.getString(cursor.getColumnIndex("description")) + "." + ext);
            // The icon resource is chosen from the filename and loaded through Picasso into the
            // row's ImageView.
            PicassoProvider.getPicasso(context)
                    .load(ImageProcessor.getFileIconRes(fileName, ImageProcessor.IconSize.Tiny))
                    .into(holder.icon);
        }
    }
}
