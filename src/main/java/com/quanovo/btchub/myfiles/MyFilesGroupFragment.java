/*
 * Shows the files of one storage service in a grid and lets the user browse folders, sort, filter
 * and act on a multi-selection. onActivityCreated reads a service row from the content provider,
 * inserting rows of types 0 and 1 first if the query finds nothing. selectService then picks an
 * adapter subclass by service type: local types navigate to a starting folder and remote types
 * connect. The adapter's current directory decides the title, back navigation and paste target,
 * and the parent fragment is told of each folder change through onFileSelected. Filtering and
 * refreshList both reattach the adapter to the grid so it reloads.
 */
package com.quanovo.btchub.myfiles;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.EditTextDialog;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.files.FileOverflowMenuListener;
import com.quanovo.btchub.common.files.FilesFragment;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.tint.TextArrayAdapter;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.share.ShareIntents;
import com.quanovo.btchub.story.StoryOpener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Filter.FilterListener sends filter results to onFilterComplete, and TintChangeListener lets
 * colour changes re-tint the views while the fragment is started.
 */
public class MyFilesGroupFragment extends FilesFragment implements Filter.FilterListener, Checkable, TintChangeListener {

	@SuppressWarnings("unused")
	private static final String TAG = MyFilesGroupFragment.class.getSimpleName();

	/**
	 * The parent fragment, cast in onCreate; a parent that does not implement MyFilesHost throws
	 * ClassCastException there.
	 */
	private MyFilesHost parentListener;
	/**
	 * Stays null until the first selectService call, and is replaced only when a service with a
	 * different id is selected.
	 */
	private ServiceFilesAdapter fileAdapter;
	private TextView titleView;
	private Spinner sortSpinner;

	private EditText filterEditText;
	private CheckBox viewModeCheckBox;
	private TextArrayAdapter<CharSequence> sortAdapter;
    private LinearLayout filterLayout;

	/**
	 * Non-null only between onCreateActionMode and onDestroyActionMode, so onTintChanged re-tints
	 * the contextual bar only while it is showing.
	 */
	private ActionMode actionMode;
	private RefreshReceiver refreshReceiver = new RefreshReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // refresh receiver
        IntentFilter refreshFilter = new IntentFilter("com.quanovo.android.btchub.BROADCAST_REFRESH");
        // Registered for the whole fragment lifetime and not just while visible, so a refresh
        // broadcast reloads the folder even when stopped; onDestroy unregisters it.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(refreshReceiver, refreshFilter);

        // init actionmode
        actionMode = null;

        // get parent
        parentListener = (MyFilesHost) getParentFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with removal in onStop, so tint callbacks reach only views of a started fragment.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(refreshReceiver);
        super.onDestroy();
    }

    /**
     * Drives the contextual action bar of the grid's modal multiple-choice mode; selectService
     * attaches it.
     */
    private AbsListView.MultiChoiceModeListener multiChoiceListener = new AbsListView.MultiChoiceModeListener() {

    	@Override
    	public boolean onCreateActionMode(ActionMode mode, Menu menu) {

            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.menu_context_myfiles, menu);
            actionMode = mode;

    	    return true;
    	}

    	@Override
    	public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

            // Delete, duplicate and move appear only when the adapter is a RootedFileListAdapter.
            boolean deletable = isDeletable();

            menu.findItem(R.id.menuItem_delete).setVisible(deletable);
            menu.findItem(R.id.menuItem_duplicate).setVisible(deletable);
            menu.findItem(R.id.menuItem_move_to).setVisible(deletable);

            boolean importMode = isImportMode();

            menu.findItem(R.id.menuItem_create_story_with_files).setVisible(importMode);
            // Sharing needs import mode and API level 16 or higher.
            menu.findItem(R.id.menuItem_share_files).setVisible(importMode && Build.VERSION.SDK_INT >= 16);

    	    // Rename appears only when exactly one item is checked and the adapter is deletable.
    	    // onItemCheckedStateChanged invalidates the mode, so this re-runs on every check
    	    // change.
    	    if(getGridView().getCheckedItemCount() == 1){
    	    	menu.findItem(R.id.menuItem_rename).setVisible(deletable);
    	    } else{
    	    	menu.findItem(R.id.menuItem_rename).setVisible(false);
    	    }

            MenuItem copyToItem = menu.findItem(R.id.menuItem_copy_to);
            MenuItem moveToItem = menu.findItem(R.id.menuItem_move_to);

            // In import mode the two items copy or move. Otherwise "copy to" becomes "import to",
            // and "move to" becomes "import and delete" and is kept in the overflow.
            if(importMode) {

            	copyToItem.setTitle(R.string.copy_to);
            	copyToItem.setIcon(R.drawable.ic_action_copy_to);

            	moveToItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            	moveToItem.setTitle(R.string.move_to);

			} else {

            	copyToItem.setTitle(R.string.import_to);
            	copyToItem.setIcon(R.drawable.ic_action_myfiles_import);

            	moveToItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            	moveToItem.setTitle(R.string.import_and_delete);
			}

            // Menu titles and icons have just changed, so the menu and the bar are tinted again.
            ColorTinter.getInstance().tintMenu(menu);
            ColorTinter.getInstance().tintActionMode(getActivity());

    	    return true;
    	}

    	@Override
    	public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

    		boolean result = false;

    		// This is the grid's own sparse array; it can hold false entries for items that were
    		// unchecked again.
    		SparseBooleanArray positions = getGridView().getCheckedItemPositions();

    		switch (item.getItemId()) {

			case R.id.menuItem_create_story_with_files:
				createStoryWithFiles(positions);
				mode.finish();
				result = true;
				break;

			case R.id.menuItem_share_files:
				shareFiles(positions);
				mode.finish();
				result = true;
				break;

			case R.id.menuItem_rename:

				// indexOfValue(true) finds the first checked entry and keyAt turns it into a grid
				// position; for {2:false, 5:true} that is index 1, which gives position 5.
				showRenameDialog(fileAdapter.getFileAt(positions.keyAt(positions.indexOfValue(true))));

				mode.finish();
				result = true;
				break;

			case R.id.menuItem_copy_to:
				showMoveCopyDialog(getSelectedFiles(positions), false, "" + item.getTitle());
				mode.finish();
				result = true;
				break;

			case R.id.menuItem_move_to:
				showMoveCopyDialog(getSelectedFiles(positions), true, "" + item.getTitle());
				mode.finish();
				result = true;
				break;

			case R.id.menuItem_duplicate:
				// Imports the selected files into the adapter's current directory on the same
				// service, so copies land next to the originals.
				MyFilesDownloadService.startImport(getSelectedFiles(positions), fileAdapter.getCurrentDir(), false, fileAdapter.getServiceId(), getActivity());
				mode.finish();
				result = true;
				break;

			case R.id.menuItem_delete:
				deleteSelected(positions);
				mode.finish();
				result = true;
				break;

			case R.id.menuItem_select_all:
				// Select all and invert do not finish the mode, so the selection stays open for a
				// further action.
				selectAll();
				result = true;
				break;

			case R.id.menuItem_invert_selection:
				invertSelection(positions);
				result = true;
				break;

			default:
				break;
			}

    	    return result;
    	}

    	@Override
    	public void onDestroyActionMode(ActionMode mode) {
    		actionMode = null;
    	}

    	@Override
    	public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
    	    int selectCount = getGridView().getCheckedItemCount();

    	    // Titles the bar with the count. invalidate() re-runs onPrepareActionMode so item
    	    // visibility follows the new count.
    	    mode.setTitle(String.format(getString(R.string.selected_n), selectCount));

    	    mode.invalidate();
    	}
    };

	@Override
	public void onTintChanged() {

		ColorTinter tinter = ColorTinter.getInstance();

		tinter.tintTextAll(titleView);
		tinter.tintSpinner(sortSpinner);
		tinter.tintEditText(filterEditText);
		tinter.tintCheckBoxViewMode(viewModeCheckBox);

		// The spinner and grid adapters are notified so their rows are rebuilt with the new tint.
		sortAdapter.notifyDataSetChanged();

        if(fileAdapter != null){
            fileAdapter.notifyDataSetChanged();
        }

        if(actionMode != null){
            actionMode.invalidate();
            tinter.tintActionMode(getActivity());
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.frag_myfiles_file_group, container, false);

		// views
		titleView = (TextView)result.findViewById(R.id.textView_title);
		sortSpinner = (Spinner)result.findViewById(R.id.sort_spinner);
		viewModeCheckBox = (CheckBox)result.findViewById(R.id.check_box_view_mode);

		// setup sort spinner
		sortAdapter = TextArrayAdapter.createFromTextArray(result.getContext(), R.array.file_sort_options_array, android.R.layout.simple_spinner_item);
		sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		sortSpinner.setAdapter(sortAdapter);

		// The sort label shows only in tablet landscape. INVISIBLE rather than GONE keeps its
		// space in the layout.
		result.findViewById(R.id.textView_sort).setVisibility(App.isTabletLandscape() ? View.VISIBLE : View.INVISIBLE);

		sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
				// applySortOrder returns true only when the order actually changes, so picking the
				// current order does not reload the list.
				if(applySortOrder(position)){
					refreshList();
				}
			}

			public void onNothingSelected(AdapterView<?> adapterView) {
				// Falls back to the first option, which applySortOrder maps to NAME.
				sortSpinner.setSelection(0);
			}
		});

		// setup filter edit text
		filterEditText = (EditText)result.findViewById(R.id.editText_filter);
		filterEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Each keystroke starts an asynchronous filter pass whose result arrives in
				// onFilterComplete.
				fileAdapter.getFilter().filter(s, MyFilesGroupFragment.this);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});

        // setup filter layout
        filterLayout = (LinearLayout)result.findViewById(R.id.linearLayout_filter);
        result.findViewById(R.id.imageView_closeFilter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtils.hideKeyboard(filterEditText);

                // Clears the text only if there is some, because setText fires the watcher above
                // and would start another filter pass.
                if(!TextUtils.isEmpty(filterEditText.getText())){
                    filterEditText.setText("");
                }

                filterLayout.setVisibility(View.GONE);
            }
        });

		prepareView(result);

		return result;
	}

	@Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

        // A filter text restored from saved state reopens the filter bar so the user can see why
        // the list is reduced.
        if(filterEditText.getText().length() > 0){
            filterLayout.setVisibility(View.VISIBLE);
        }
    }

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // -1 means nothing is selected yet, so the type 0 service is loaded. Otherwise the id is
        // matched against the service table's _id column.
        long currentFileId = parentListener.getCurrentFileId();
        Cursor cursor;

        if(currentFileId == -1){
            // no file selected yet so get sd service from database and show that
            cursor = getActivity().getContentResolver().query(MyFileService.D.URI, null, "service_type=?", new String[]{ "0" }, null);
        } else{
            // file already selected so find that service
            cursor = getActivity().getContentResolver().query(MyFileService.D.URI, null, "_id=?", new String[]{ "" + currentFileId }, null);
        }

        // If no row matched, defaults of types 0 and 1 are inserted and the type 0 row is queried
        // again, so a service can always be built below.
        cursor.moveToFirst();

        if(cursor.getCount() == 0){
            // no services so insert and reselect
            cursor.close();
            insertDefaultServices();
            cursor = getActivity().getContentResolver().query(MyFileService.D.URI, null, "service_type=?", new String[]{ "0" }, null);
            cursor.moveToFirst();
        }

        // The service is read from the cursor's current row before the cursor is closed.
        MyFileService service = new MyFileService(cursor);

        cursor.close();

		// Select initial service
		selectService(service);

		getGridView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // On a directory the parent is told of the new location before the adapter
                // navigates there. On a file, import mode opens it; otherwise the import-to dialog
                // opens with that one file.
                final MyFile myFile = new MyFile(fileAdapter.getFileAt(position));

                if(fileAdapter.isDirectoryAt(position)){
                    parentListener.onFileSelected(myFile);
				    fileAdapter.navigateTo(myFile);
                } else {
                    if(isImportMode()){
                        FileOpener.forMyFile(myFile)
                                .openMyFile(getActivity(), false);
                    } else{
                        ArrayList<MyFile> copyFiles = new ArrayList<MyFile>(1);
                        copyFiles.add(myFile);
                        showMoveCopyDialog(copyFiles, false, getString(R.string.import_to));
                    }
                }
            }
        });

		overflowListener = new FileOverflowMenuListener(getActivity(), getGridView(), FileOverflowMenuListener.FileType.MYFILE);

		// The empty state stays off until refreshList or onFilterComplete has loaded a list.
		setEmptyState(false);
    }

	@Override
	public void onResume() {
		super.onResume();
		// The adapter is refreshed on every resume, so changes made while the fragment was hidden
		// show up.
		fileAdapter.onRefresh();
	}

	/**
	 * Returns false at the adapter's root so the caller handles back itself. Otherwise it moves to
	 * the parent directory, wraps a plain File as MyFile for the host, and consumes the press.
	 */
	@Override
	public boolean handleBackPress() {
		boolean result = false;

        if(fileAdapter.isAtRoot()){
            result = false;
        } else{
            File parent = fileAdapter.getCurrentDir().getParentFile();
            parentListener.onFileSelected(parent instanceof MyFile ? (MyFile) parent : new MyFile(parent));
            fileAdapter.navigateTo(parent);
            result = true;
        }

        return result;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);

        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();

        // Paste is offered only when the primary clip has at least one item and its first item
        // carries a Uri.
        boolean pasteEnabled = clipData != null && clipData.getItemCount() > 0 && (clipData.getItemAt(0).getUri() != null);

        menu.findItem(R.id.menuItem_paste).setVisible(pasteEnabled);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
        
		switch (item.getItemId()) {
		case R.id.menuItem_filter:
            filterLayout.setVisibility(View.VISIBLE);
            filterEditText.requestFocus();
            ViewUtils.showKeyboard(filterEditText);
			break;

        case R.id.menuItem_paste:
            pasteFromClipboard();
            result = true;
            break;

		default:
			break;
		}
		return result;
	}

	public void refreshCurrentList(){
        fileAdapter.deleteFromDatabase();
    }

	/**
	 * Reselecting the current service id does nothing. Otherwise the grid is detached and set to
	 * modal multi-choice before the new adapter is built.
	 */
	public void selectService(MyFileService service){

        // check if changed. same adapter doesn't need to be reselected
        if(fileAdapter == null || fileAdapter.getServiceId() != service.getId()){
            setEmptyState(false);

            getGridView().setAdapter(null);
            getGridView().setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
            getGridView().setMultiChoiceModeListener(multiChoiceListener);

			if(fileAdapter != null){
                // Only when a previous adapter existed is the host's current file reset to null,
                // so loadRootFolder starts the new service at "/".
                parentListener.onFileSelected(null);
            }

            // Types 0 and 1 are local and navigate straight away. Types 2 to 5 use the remote
            // adapter and call connect() instead. Any other type throws.
            switch(service.getServiceType()){
                case 0:
                    fileAdapter = new SdCardFileListAdapter(service, this, getActivity());
                    loadRootFolder();
                    break;

                case 1:
                    fileAdapter = new DefaultRootFileListAdapter(service, this, getActivity());
                    loadRootFolder();
                    break;

                case 2:
                case 3:
                case 4:
                case 5:
                    fileAdapter = new RemoteFileListAdapter(service, this, getActivity());
                    fileAdapter.connect();
                    break;

                default:
                    throw new IllegalArgumentException("ServiceType " + service.getServiceType() + " not known");
            }
        }
    }

    public boolean isImportMode(){
        return fileAdapter instanceof SdCardFileListAdapter;
    }

    public boolean isDeletable(){
        return fileAdapter instanceof RootedFileListAdapter;
    }

    /**
     * Navigates to the host's current file; if the host has none, it uses "/" and reports that
     * location back to the host first.
     */
    void loadRootFolder() {
        MyFile location = parentListener.getCurrentFile();

        if(location == null){
            location = new MyFile(new MyFile("/", true, 0, 0));
            parentListener.onFileSelected(location);
		}

        fileAdapter.navigateTo(location);
	}

    /**
     * The filter runs before the adapter is reattached. When a filter is set, its completion
     * reattaches the adapter again in onFilterComplete.
     */
    void refreshList(){

        fileAdapter.notifyDataSetChanged();

        // get filter params
        CharSequence filter = filterEditText.getText();

        // filter - triggers list reload if there is filter
        fileAdapter.getFilter().filter(filter, this);

        // set adapter - may not trigger reload
        getGridView().setAdapter(fileAdapter);

        // show empty text only when list reloaded
        setEmptyState(true);

        // update text
        String filePath = fileAdapter.getCurrentPath();

		// The root reports an empty path, which is shown as "/".
		if (filePath.length() == 0) {
			filePath = "/";
		}

        titleView.setText(filePath);
	}

	@Override
	public void onFilterComplete(int count) {
		// Setting the adapter again makes the grid reload from the filtered data.
		getGridView().setAdapter(fileAdapter); // reload adapter
		setEmptyState(true);
    }

    public void selectAll(){
		GridView gridView = getGridView();

        // Each setItemChecked call fires onItemCheckedStateChanged, so the bar title ends showing
        // the full count.
        for(int i = 0; i < gridView.getCount(); i++){
            gridView.setItemChecked(i, true);
        }
	}

    /**
     * Positions missing from the sparse array read as false and become checked; with 4 items and
     * {1,3} checked, items 0 and 2 end up checked.
     */
    public void invertSelection(SparseBooleanArray selectedItems){
        GridView gridView = getGridView();

        for(int i = 0; i < gridView.getCount(); i++){
            gridView.setItemChecked(i, !selectedItems.get(i));
        }
    }

    /**
     * A null file opens the dialog for a new folder. For a file, only the name without its
     * extension is edited, and the extension is added back on confirm; "photo.jpg" edited to
     * "beach" becomes "beach.jpg" in the same parent.
     */
    public void showRenameDialog(final File file){
        final EditTextDialog editTextDialog = new EditTextDialog(getActivity());

        String ext = null;

        if(file == null){
            editTextDialog.setTitle(R.string.new_folder);
            editTextDialog.setText(R.string.new_folder_default);
        } else{
            editTextDialog.setTitle(R.string.rename);

            String name = FileUtils.removeExtension(file.getName());
            ext = FileTypes.getFileExtension(file.getName());

            editTextDialog.setText(name);
        }

        final String fileExtension = ext;

        editTextDialog.setPositiveAction(new Runnable() {
            @Override
            public void run() {
                if(file == null){
                    // create new folder
                    if(!fileAdapter.onSearchQuery("" + editTextDialog.getText())){
                        Toast.makeText(getActivity(), R.string.new_folder_failed, Toast.LENGTH_LONG).show();
                    }
                } else{
                    file.renameTo(new File(file.getParent() + "/" + editTextDialog.getText() + (TextUtils.isEmpty(fileExtension) ? "" : "." + fileExtension)));
                }

                // The list is refreshed after both a create and a rename so the grid shows the
                // result.
                refreshList();
            }
        });

        editTextDialog.show();
    }

    /**
     * Keeps only the positions that are still checked, and wraps any plain File as a MyFile so the
     * list can go into a Bundle as parcelables.
     */
    public ArrayList<MyFile> getSelectedFiles(SparseBooleanArray positions){
        ArrayList<MyFile> result = new ArrayList<MyFile>();

        for(int i = 0; i < positions.size(); i++){
			if(positions.valueAt(i)){

				File file = fileAdapter.getFileAt(positions.keyAt(i));

				if(file instanceof MyFile){
					result.add((MyFile) file);
				} else{
					result.add(new MyFile(file));
				}
			}
        }

        return result;
    }

    private boolean applySortOrder(int position){
		boolean changed = false;

		FileUtils.SortOrder sortOrder = null;

		// Spinner positions 0 to 3 map to NAME, DATE, TYPE and SIZE; any other position throws.
		switch(position) {

		case 0:
			sortOrder = FileUtils.SortOrder.NAME;
			break;

		case 1:
			sortOrder = FileUtils.SortOrder.DATE;
			break;

		case 2:
			sortOrder = FileUtils.SortOrder.TYPE;
			break;

		case 3:
			sortOrder = FileUtils.SortOrder.SIZE;
			break;

		default:
			throw new IllegalArgumentException("Position " + sortSpinner.getSelectedItemPosition() + " not supported");
		}

		if (!sortOrder.equals(fileAdapter.getSortOrder())) {
			fileAdapter.setSortOrder(sortOrder);
			changed = true;
		}

        return changed;
	}

    private  void deleteSelected(final SparseBooleanArray selectedItems){

        // The confirmation runs after the caller's mode.finish(), which clears the grid's checked
        // state, so a copy of the positions is kept.
        final SparseBooleanArray selectedCopy = selectedItems.clone();

        if(isDeletable()){

            AlertDialogs.messageDialog(getActivity(), getString(R.string.delete_file_confirmation), new Runnable() {
                @Override
                public void run() {

                    // Each checked position is deleted recursively once the user confirms, and the
                    // list is then refreshed.
                    for(int i = 0; i < selectedCopy.size(); i++){
                        if(selectedCopy.valueAt(i)){
							FileUtils.deleteRecursively(fileAdapter.getFileAt(selectedCopy.keyAt(i)));
                        }
                    }

                    refreshList();
                }
            }).show();
        }
    }

    /**
     * The dialog gets the files, the move flag, the current service's database id and the title
     * through its arguments Bundle.
     */
    private void showMoveCopyDialog(ArrayList<MyFile> files, boolean move, String title){
        FragmentManager fm = getActivity().getSupportFragmentManager();

        Bundle args = new Bundle();
        args.putParcelableArrayList("selectedFiles", files);
        args.putBoolean("move", move);
        args.putLong("serviceDbId", fileAdapter.getServiceId());
        args.putString("dialogTitle", title);

        MoveCopyToDialogFragment copyToDialogFragment = new MoveCopyToDialogFragment();
        copyToDialogFragment.setArguments(args);
        copyToDialogFragment.show(fm, MoveCopyToDialogFragment.TAG);
    }

	/**
	 * Open the story editor activity with the selected files/directories.
	 */
	private void createStoryWithFiles(SparseBooleanArray positions) {
		ArrayList<Uri> selectedUris = collectUris(positions);
		StoryOpener.startEditor(getActivity(), -1, true, null, null, -1, selectedUris, null, null, -1L, false, -1);
	}

	private void shareFiles(SparseBooleanArray positions) {
		ArrayList<Uri> selectedUris = collectUris(positions);
		ShareIntents.shareFiles(getActivity(), selectedUris, null);
	}

	/**
	 * Skips entries that are false in the sparse array, and lets FileUtils.collectUris append the
	 * Uris for each checked file.
	 */
	private ArrayList<Uri> collectUris(SparseBooleanArray positions) {
		ArrayList<Uri> selectedUris = new ArrayList<>();

		int key;

		for (int i = 0; i < positions.size(); i++) {
			key = positions.keyAt(i);

			if (positions.get(key, false)) {
				FileUtils.collectUris(fileAdapter.getFileAt(key), selectedUris);
			}
		}
		return selectedUris;
	}

    private void insertDefaultServices(){
        // The same ContentValues is reused, and the second put replaces service_type, so exactly
        // two rows are inserted, of types 0 and 1.
        ContentValues contentValues = new ContentValues();
        contentValues.put("service_type", 0);
        getActivity().getContentResolver().insert(MyFileService.D.URI, contentValues);

        contentValues.put("service_type", 1);
        getActivity().getContentResolver().insert(MyFileService.D.URI, contentValues);
    }

    private void pasteFromClipboard(){
        ClipboardManager clipboardManager = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = clipboardManager.getPrimaryClip();
        pasteClip(clipData);
    }

    /**
     * Returns true only when a copy was started, which needs a non-null clip and a deletable
     * adapter. A null clip returns false with no message.
     */
    boolean pasteClip(ClipData clipData){
        boolean result = false;

        if(clipData != null){
            if (isDeletable()) {
                // The copy into the current directory runs asynchronously. On success the list is
                // refreshed only if the fragment is still added.
                FileUtils.copyClipDataAsync(clipData, fileAdapter.getCurrentDir(), new FileUtils.CopyListener() {
                    @Override
                    public void onResult(List<File> pasted, IOException e) {
						if(e == null) {
							if(isAdded()){
								refreshList();
							}
						} else {
							// The application context is used because the fragment may be detached
							// by the time the copy fails.
							Toast.makeText(App.getContext(), R.string.paste_error, Toast.LENGTH_LONG).show();
						}
                    }
                });
                result = true;
            } else {
                Toast.makeText(getActivity(), R.string.no_drop_to_remote_services, Toast.LENGTH_LONG).show();
            }
        }

        return result;
    }

	private class RefreshReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// loadRootFolder goes to the host's current file, or to "/" when there is none, so a
			// broadcast reloads the current location.
			loadRootFolder();
		}
	}
}
