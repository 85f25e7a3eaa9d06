/*
 * Lists one story's files in a grid, loaded by a cursor loader over the hub file content URI, and
 * restarts that load on every resume. Tapping an item opens the file. A long press starts a
 * multi-select action mode that keeps only locally edited files checked; after a confirmation
 * dialog the chosen files are either reverted by deleting their cached copies or passed to the
 * story editor for upload. The action-mode callbacks set inSelection and actionMode, which the
 * adapter and onTintChanged read. The tint listener is registered in onStart and removed in
 * onStop.
 */
package com.quanovo.btchub.story;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.StateSaver;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.files.FileOverflowMenuListener;
import com.quanovo.btchub.common.files.FilesFragment;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.PicassoProvider;
import com.quanovo.btchub.common.views.HubFileGroupItemIconView;
import com.quanovo.btchub.common.views.HubFileGroupItemLineView;

import java.util.ArrayList;

public class StoryFilesFragment extends FilesFragment implements LoaderManager.LoaderCallbacks<Cursor>, StateSaver, TintChangeListener {

    private static final String TAG = StoryFilesFragment.class.getSimpleName();

	/**
	 * Created in onActivityCreated with no cursor; the loader callbacks swap cursors in and out.
	 */
	private FilesAdapter filesAdapter;
    /**
     * Copied from the loader arguments each time onCreateLoader runs.
     */
    private int sharingMask;
    /**
     * Set while the selection action mode is open and null otherwise, so onTintChanged can refresh
     * its menu.
     */
    private ActionMode actionMode;
    /**
     * Read by bindView to show non-edited files as disabled while a selection is in progress.
     */
    private boolean inSelection=false;

    /**
     * The "_id" and "sharing_mask" keys stored here are the ones onCreateLoader reads, because
     * onResume hands these arguments to the loader as they are.
     */
    public static StoryFilesFragment newInstance(int storyId, int sharingPermissions)
    {
        Bundle args = new Bundle();
        args.putInt("_id", storyId);
        args.putInt("sharing_mask", sharingPermissions);
        StoryFilesFragment frag = new StoryFilesFragment();
        frag.setArguments(args);
        return frag;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		filesAdapter = new FilesAdapter(getActivity(), null, true);
        final GridView gv = getGridView();
        gv.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, final long id) {
                // The adapter's row id comes from the cursor's _id column, so it is the hub file
                // id, narrowed to int for the lookup.
                FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile((int) id)).openFile(getActivity(), true, false);
            }
        });
        // In this mode a long press opens the action mode through the listener below, and later
        // taps toggle items instead of opening files.
        gv.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gv.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_story_file, menu);
                inSelection=true;
                actionMode=mode;
                ColorTinter.getInstance().tintMenu(menu);
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                ColorTinter.getInstance().tintMenu(menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                actionMode=null;
                inSelection=false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_revert_to_original:
                        // Both helpers get the grid's own checked array and clone it, because
                        // mode.finish() below ends the action mode, which clears the grid's
                        // checked states before the dialog is confirmed.
                        revertToOriginal(gv.getCheckedItemPositions());
                        break;
                    case R.id.menu_upload_to_server:
                        uploadToServer(gv.getCheckedItemPositions());
                        break;
                    default:
                        return false;
                }

                // In case the action requires the cab to be closed
                mode.finish();

                return true;
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, final long id, boolean checked) {
                // Checking a file that is not edited locally is undone at once, so the selection
                // only ever holds edited files. Unchecking it calls this method again with checked
                // false.
                if (checked && !HubDataAccess.getInstance().getHubFile((int) id).isEditedLocally()) {
                    gv.setItemChecked(position, false);
                }
                // The count is read after any undo, so with two edited files checked, tapping a
                // non-edited one still shows 2.
                int count = getGridView().getCheckedItemCount();
                mode.setTitle(String.format(getString(R.string.selected_n), count));
            }
        });
        gv.setAdapter(filesAdapter);

        overflowListener = new FileOverflowMenuListener(getActivity(), getGridView(), FileOverflowMenuListener.FileType.HUBFILE);
        // The empty state is switched on only in bindCursor, after data arrives.
        setEmptyState(false);
	}
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.frag_files_group, container, false);
        prepareView(rootView);
        return rootView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // restartLoader rather than initLoader, so coming back to this screen always re-queries,
        // for example after a file was edited elsewhere.
        getLoaderManager().restartLoader(R.id.loader_story_files, getArguments(), this);
    }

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
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Arguments without "_id" are rejected as well, so any bundle passed to saveState must
        // carry the story id.
        if(loaderId != R.id.loader_story_files || !args.containsKey("_id"))
        {
            throw new IllegalArgumentException("Wrong id");
        } 

		int id = args.getInt("_id");
        sharingMask=args.getInt("sharing_mask");
		String selection[] = new String[] { String.valueOf(id) };

		// A "selection" or "selection_args" key in the arguments replaces the default query. By
		// default the query returns this story's rows whose source_id_file is null. If a custom
		// selection comes without its own args, the story id is bound to it.
		String where = args.containsKey("selection")? args.getString("selection"): "story_id=? AND source_id_file IS NULL";
		String whereArgs[] = args.containsKey("selection_args") ? args.getStringArray("selection_args") : selection;
		
		// A null projection returns every column, and rows are ordered by _id so positions stay
		// stable across reloads.
		return new CursorLoader(getActivity(), HubFile.FilesContract.URI, null, where, whereArgs, "_id ASC");
	}
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        bindCursor(loader, data);
	}
    /**
     * The loader owns the cursor, so the old cursor is only swapped out here and not closed.
     */
    public void bindCursor(Loader<Cursor> loader, Cursor cursor) {
        filesAdapter.swapCursor(cursor);
        setEmptyState(true);
    }
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes the cursor.
		filesAdapter.swapCursor(null);
	}
	@Override
	public void saveState(Bundle bundle) {
		// The bundle becomes the loader arguments, so it can carry selection overrides but must
		// include "_id".
		getLoaderManager().restartLoader(R.id.loader_story_files, bundle, this);
	}

	/**
	 * Adapter
 	 */
    class FilesAdapter extends CursorAdapter {
        /**
         * Holds whichever item view was bound last and is overwritten on every bindView.
         */
        private HubFileGroupItemIconView iconView;

        public FilesAdapter(Context context, Cursor c, boolean autoRequery) {
            super(context, c, autoRequery);
        }

        @Override
        public int getViewTypeCount() {
            // One view type for each view mode. Because getItemViewType returns the current mode,
            // a recycled view always matches the layout being shown.
            return 2;
        }
        @Override
        public int getItemViewType(int position) {
            return getViewMode();
        }
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            HubFileGroupItemIconView itemView;
            switch (getViewMode())
            {
                case 0: // line layout
                    itemView=new HubFileGroupItemLineView(context);
                    break;
                case 1: // icon layout
                    itemView=new HubFileGroupItemIconView(context, true);
                    break;
                default:
                    // Only modes 0 and 1 have a layout, so any other mode fails here.
                    throw new IllegalArgumentException();
            }
            itemView.setupOverflowMenu(true, overflowListener);
            return itemView;
        }

        @Override
        public void bindView(View view, Context ctx, Cursor cursor) {
            // Built from the cursor's current row and used for the edited flag, icon and
            // extension.
            final HubFile file = new HubFile(cursor);
            iconView = (HubFileGroupItemIconView) view;
            switch (getViewMode())
            {
                case 0: // line layout
                {
                    HubFileGroupItemLineView tempItem = (HubFileGroupItemLineView) iconView;
                    // The description column is shown as the item's text. A missing created_at
                    // column throws, while the other lookups use getColumnIndex.
                    tempItem.setData(cursor.getString(cursor.getColumnIndex("description")),
                            cursor.getLong(cursor.getColumnIndexOrThrow("created_at")),
                            cursor.getInt(cursor.getColumnIndex("size")), false);
                    iconView.setEdited(file.isEditedLocally());
                    final String fileName = cursor.getString(cursor.getColumnIndex("filename"));
                    // Line layout takes a tiny icon resource chosen from the file name. Icon
                    // layout loads a large icon from the whole file instead.
                    PicassoProvider.getPicasso(ctx).load(ImageProcessor.getFileIconRes(fileName, ImageProcessor.IconSize.Tiny)).into(iconView.getImageView());

                    break;
                }
                case 1: // icon layout
                {
                    iconView.setName(cursor.getString(cursor.getColumnIndex("description")));
                    iconView.setEdited(file.isEditedLocally());
                    ImageProcessor.loadFileIcon(ctx, file, iconView.getImageView(), ImageProcessor.IconSize.Large, null, true);
                    final TextView typeBanner = iconView.getTypeBanner();
                    final String label = FileTypes.getLabelForExtension(file.getExtension());
                    if (label != null) {
                        typeBanner.setText(label);
                        typeBanner.setBackgroundColor(FileTypes.getColorForExtension(file.getExtension()));
                        typeBanner.setVisibility(View.VISIBLE);
                    } else {
                        // INVISIBLE rather than GONE keeps the banner's space, so icons stay
                        // aligned with or without a label.
                        typeBanner.setVisibility(View.INVISIBLE);
                    }
                    break;
                }
            }

            // Done on every bind, so notifyDataSetChanged in onTintChanged re-tints all visible
            // overflow icons.
            ColorTinter.getInstance().tintImageView(iconView.getOverflowIcon());

            int downloadState = cursor.getInt(cursor.getColumnIndexOrThrow("is_downloaded"));
            iconView.setDownloadedState(downloadState);
            // During a selection, files that are not edited are shown disabled, matching the check
            // in onItemCheckedStateChanged.
            if (inSelection) {
                iconView.setEnabled(file.isEditedLocally());
            }

        }
    }

    void revertToOriginal(final SparseBooleanArray checked)
    {
        final SparseBooleanArray copyChecked = checked.clone();
        AlertDialogs.messageDialog(getActivity(), getString(R.string.revert_to_original_confirmation), new Runnable() {
            @Override
            public void run() {
                // Only entries with a true value count, because the array can keep positions that
                // were unchecked.
                for (int i=0; i<copyChecked.size(); i++) {
                    if (copyChecked.valueAt(i)) {
                        final int pos = copyChecked.keyAt(i);
                        // Positions are turned into ids when the dialog is confirmed, using the
                        // grid's current data.
                        final long fileID = getGridView().getItemIdAtPosition(pos);
                        final HubFile file = HubDataAccess.getInstance().getHubFile((int) fileID);
                        FileOpener.forHubFile(file).deleteCachedFile();
                    }
                }
                // Reloads so the reverted files show their new edited state.
                getLoaderManager().restartLoader(R.id.loader_story_files, getArguments(), StoryFilesFragment.this);
            }
        }).show();
    }

    void uploadToServer(final SparseBooleanArray checked)
    {
        final SparseBooleanArray copyChecked = checked.clone();
        AlertDialogs.messageDialog(getActivity(), getString(R.string.upload_to_server_confirmation), new Runnable() {
            @Override
            public void run() {
                int storyId = getArguments().getInt("_id");
                final Channel channel = HubDataAccess.getInstance().getChannelForStory(storyId);
                final ArrayList<Uri> uris=new ArrayList<>();
                final ArrayList<String> fileNames=new ArrayList<>();
                for (int i=0; i<copyChecked.size(); i++) {
                    if (copyChecked.valueAt(i)) {
                        final int pos = copyChecked.keyAt(i);
                        final long fileID = getGridView().getItemIdAtPosition(pos);
                        final HubFile file = HubDataAccess.getInstance().getHubFile((int) fileID);
                        // Each edited copy is located by its file name and description, and the
                        // names are kept in the same order as the URIs.
                        uris.add(HubFileOpener.buildEditedFileUri(file.getName(), file.getDescription()));
                        fileNames.add(file.getName());
                    }
                }

                // The editor starts only if at least one file was collected, and the host activity
                // is then finished.
                if (uris.size()>0 && uris.size()==fileNames.size()) {
                    StoryOpener.startEditor(getActivity(), storyId, false, null, null, channel.getId(), uris, null, fileNames, -1L, false, -1);
                    getActivity().finish();
                }
            }
        }).show();
    }

    @Override
    public void onTintChanged() {
        super.onTintChanged();
        if (actionMode!=null)
            actionMode.invalidate();
        filesAdapter.notifyDataSetChanged();
    }
}
