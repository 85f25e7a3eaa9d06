/*
 * Shows the popular files of one channel as a list filled from a cursor loader. The channel id
 * arrives in the arguments under "_id" and onCreate checks that it is there. onActivityCreated
 * installs an empty FilesAdapter, the click handler and the overflow menu listener, and only then
 * starts the loader. Each result is swapped into the adapter and removed again on reset. Tapping a
 * row opens that file, and every row's overflow button uses the one listener kept in the fragment.
 */
package com.quanovo.btchub.channelinfo;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.files.FileOverflowMenuListener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.views.HubFileGroupItemLineView;

public class PopFilesListFrag extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final String TAG = PopFilesListFrag.class.getSimpleName();

    public static PopFilesListFrag newInstance(Bundle bundle) {
        PopFilesListFrag frag = new PopFilesListFrag();
        frag.setArguments(bundle);
        return frag;
    }

    /**
     * Created in onActivityCreated before the loader starts, so rows bound from loaded data get a
     * non-null listener; one instance serves every row.
     */
    public View.OnClickListener overflowMenuListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fails early when the id is absent, because onCreateLoader reads it with getInt, which
        // would quietly return 0 and query for that channel.
        if (!getArguments().containsKey("_id")) {
            throw new IllegalStateException("_ID is must");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_list_with_empty_files, container, false);
        ((TextView) view.findViewById(android.R.id.empty)).setText(R.string.no_files);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with no cursor, so no rows appear until onLoadFinished swaps one in.
        setListAdapter(new FilesAdapter(getActivity(), null, false));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // For a CursorAdapter the item is the adapter's own cursor moved to the tapped
                // position, so the HubFile is built from that row's columns.
                FileOpener.forHubFile(new HubFile((Cursor) adapterView.getItemAtPosition(position)))
                       .openFile(getActivity(), true, false);
            }
        });
        overflowMenuListener = new FileOverflowMenuListener(getActivity(), getListView(), FileOverflowMenuListener.FileType.HUBFILE);
        // The fragment arguments become the loader args so onCreateLoader can read the channel id;
        // on recreation initLoader reuses an existing loader with this id.
        getLoaderManager().initLoader(R.id.loader_pop_files, getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case R.id.loader_pop_files:
                int channelId = args.getInt("_id");
                return HubDataAccess.createPopularFilesLoader(getActivity(), channelId);

            default:
                // Only the popular files loader is ever started here, so any other id is rejected.
                throw new IllegalArgumentException("Unknown loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showCursor(loader, cursor);
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter) getListAdapter()).swapCursor(cursor);
    }

    /**
     * Detaches the cursor from the adapter so the list stops reading a cursor the loader is
     * releasing.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    private class FilesAdapter extends CursorAdapter {

        public FilesAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new HubFileGroupItemLineView(context);
        }

        /**
         * Holds whichever row was bound most recently and is overwritten on every bindView call.
         */
        private HubFileGroupItemLineView lineView;

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            this.lineView = (HubFileGroupItemLineView) view;

            // Looked up with getColumnIndexOrThrow, so a cursor without this column fails here;
            // the int is passed unchanged to setDownloadedState.
            int is_downloaded = cursor.getInt(cursor.getColumnIndexOrThrow("is_downloaded"));

            lineView.setData(cursor.getString(cursor.getColumnIndex("description")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                            cursor.getInt(cursor.getColumnIndex("size")),
                            false);

            // The size was still passed to setData above, but the size label is hidden in this
            // list.
            lineView.setFileSizeVisibility(false);
            lineView.setDownloadedState(is_downloaded);

            String fileName = cursor.getString(cursor.getColumnIndex("filename"));
            // The icon is chosen from the file name by ImageProcessor at small size, and Picasso
            // loads it asynchronously into the row's image view.
            PicassoProvider.getPicasso(context)
                           .load(ImageProcessor.getFileIconRes(fileName, ImageProcessor.IconSize.Small))
                           .into(lineView.getImageView());

            lineView.setupOverflowMenu(true, overflowMenuListener);
        }
    }
}
