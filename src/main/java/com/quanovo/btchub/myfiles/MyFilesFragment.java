/*
 * Runs the "my files" screen: a service chooser plus a child group fragment that shows the files
 * of the chosen service. The chooser is a spinner, or a child services list in the two-pane
 * layout. Service rows come from a CursorLoader on MyFileService.D.URI, and each finished load
 * re-points the spinner. A selection passes permission checks before onServiceSelected forwards it
 * to the group fragment. The options menu depends on the group fragment's deletable state, on
 * which service rows exist and on remote-repository flags, and it is rebuilt when the watched
 * preference key changes.
 */
package com.quanovo.btchub.myfiles;

import android.Manifest;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.Checkable;
import com.quanovo.btchub.common.callbacks.RequestHandler;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.dialogs.AlertDialogs;
import com.quanovo.btchub.common.dialogs.EditTextDialog;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.mainactivity.MainActivity;

import java.util.ArrayList;
import java.util.List;

public class MyFilesFragment extends Fragment
    implements LoaderManager.LoaderCallbacks<Cursor>, SizeListener, Checkable, TintChangeListener, MyFilesHost
{
    public static final String TAG = MyFilesFragment.class.getSimpleName();

    private MyFilesServicesGroupFragment servicesGroupFragment;
    private MyFilesGroupFragment groupFragment;
    private MyFile activeDirectory;
    /**
     * -1 means no service has been applied yet; updateServiceCursor restores a position by id only
     * when this differs from -1.
     */
    private long serviceId = -1;

    private SharedPreferences.OnSharedPreferenceChangeListener listener;
    /**
     * Only keys in this list cause the menu to be rebuilt; it holds a single key.
     */
    private List<String> watchedKeys;

    /**
     * Stays null when the inflated layout has no R.id.spinner view, which is why onTintChanged
     * checks it and getSelectedServiceId falls back to servicesGroupFragment.
     */
    private Spinner serviceSpinner;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        watchedKeys = new ArrayList<>();
        watchedKeys.add("configuration_bundle_remote_repository_bitmask");

        // Created once per instance but registered only between onStart and onStop, so preference
        // changes made while the fragment is stopped leave the menu alone.
        listener = new SharedPreferences.OnSharedPreferenceChangeListener()
        {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences prefs, String key)
            {
                if (watchedKeys.contains(key))
                {
                    // Forces onCreateOptionsMenu to run again so the add-service items follow the
                    // new remote-repository flags.
                    getActivity().invalidateOptionsMenu();
                }
            }
        };

        if (savedInstanceState != null)
        {
            activeDirectory = savedInstanceState.getParcelable("active_directory");
            serviceId = savedInstanceState.getLong("service_id");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("active_directory", activeDirectory);
        outState.putLong("service_id", serviceId);
    }

    @Override
    public void onTintChanged()
    {
        if (serviceSpinner != null)
        {
            ColorTinter.getInstance().tintSpinner(serviceSpinner);
            MyFilesServicesGroupAdapter adapter = ((MyFilesServicesGroupAdapter) serviceSpinner.getAdapter());

            if (adapter != null)
            {
                // Redraws the spinner rows so they pick up the new tint, not just the spinner
                // itself.
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.frag_my_files, container, false);
        FragmentManager fManager = getChildFragmentManager();
        FragmentTransaction ft = fManager.beginTransaction();

        // Child fragments are found by their class-name tags, so instances the child
        // FragmentManager restored after a configuration change are reused rather than duplicated.
        servicesGroupFragment = (MyFilesServicesGroupFragment) fManager.findFragmentByTag(MyFilesServicesGroupFragment.class.getSimpleName());

        // The presence of frame_left_container selects the two-pane layout, with services on the
        // left and files on the right. In the single-pane layout, a services fragment restored
        // from an earlier two-pane layout is removed and the field cleared.
        if(view.findViewById(R.id.frame_left_container) != null)
        {
            if (servicesGroupFragment == null)
            {
                servicesGroupFragment = new MyFilesServicesGroupFragment();
                ft.add(R.id.frame_left_container, servicesGroupFragment, MyFilesServicesGroupFragment.class.getSimpleName());
            }

            attachGroupFragment(R.id.frame_right_container, fManager, ft);
        }
        else
        {
            attachGroupFragment(R.id.frame_container, fManager, ft);

            if (servicesGroupFragment != null)
            {
                ft.remove(servicesGroupFragment);
                servicesGroupFragment = null;
            }
        }

        // Every add and remove above goes into this one transaction, so the layout switch is
        // applied as a single change.
        ft.commit();

        serviceSpinner = (Spinner) view.findViewById(R.id.spinner);

        return view;
    }

    /**
     * Reuses the tagged group fragment only if the target container already holds some fragment.
     * Otherwise, for example when it was restored into the other layout's container, the old
     * instance is removed and a new one is added under the same tag. Either way groupFragment is
     * set afterwards.
     */
    private void attachGroupFragment(int containerId, FragmentManager fManager, FragmentTransaction ft)
    {
        groupFragment = (MyFilesGroupFragment) fManager.findFragmentByTag(MyFilesGroupFragment.class.getSimpleName());

        if(groupFragment == null || fManager.findFragmentById(containerId) == null)
        {
            if(groupFragment != null)
            {
                ft.remove(groupFragment);
            }

            groupFragment = new MyFilesGroupFragment();
            ft.add(containerId, groupFragment, MyFilesGroupFragment.class.getSimpleName());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Paired with the unregistration in onStop.
        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);

        ((MainActivity) getActivity()).setDragListener(dragListener);

        // The adapter and loader are set up only once per spinner view, so restarting a fragment
        // whose view survived does not reset the adapter or re-init the loader.
        if (serviceSpinner != null && serviceSpinner.getAdapter() == null)
        {
            serviceSpinner.setAdapter(new MyFilesServicesGroupAdapter(MyFilesFragment.this.getActivity()));
            serviceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
            {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
                {
                   // Programmatic setSelection calls in updateServiceCursor and restoreSelection
                   // can fire this callback as well, so every selection goes through
                   // selectService.
                   selectService(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            getLoaderManager().initLoader(R.id.loader_usergroup, null, this);
        }
    }

    /**
     * lastSelectedPosition is the last position actually applied; pendingPosition is the one
     * waiting for a permission answer. Both start at 0.
     */
    private int lastSelectedPosition,
                pendingPosition;

    /**
     * Reads the row at position from the adapter's cursor, so that cursor must be loaded. Service
     * type 1 needs WRITE_EXTERNAL_STORAGE and type 3 needs GET_ACCOUNTS. If the needed permission
     * is denied, the position is parked and the activity's RequestHandler asks for it, with the
     * answer arriving in onPermissionResult under code 0 or 1. Otherwise the service is applied
     * and its position recorded.
     */
    private void selectService(int position)
    {
        Cursor c = ((MyFilesServicesGroupAdapter) serviceSpinner.getAdapter()).getCursor();
        c.moveToPosition(position);

        MyFileService myFileService = new MyFileService(c);

        if (myFileService.getServiceType() == 1 &&
            ContextCompat.checkSelfPermission(MyFilesFragment.this.getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)
        {
            Log.d(TAG, "Permission Manifest.permission.WRITE_EXTERNAL_STORAGE NOT granted.");
            pendingPosition = position;

            ((RequestHandler) MyFilesFragment.this.getActivity()).handleRequest(MyFilesFragment.this,
                                            0,
                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        R.string.permission_write_external_storage_explanation);
        }
        else if(myFileService.getServiceType() == 3 &&
            ContextCompat.checkSelfPermission(MyFilesFragment.this.getActivity(),
                    Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
        {
            Log.d(TAG, "Permission Manifest.permission.GET_ACCOUNTS NOT granted.");
            pendingPosition = position;

            ((RequestHandler) MyFilesFragment.this.getActivity()).handleRequest(MyFilesFragment.this,
                                            1,
                                            Manifest.permission.GET_ACCOUNTS,
                                            R.string.permission_get_accounts_explanation);
        }
        else
        {
            onServiceSelected(myFileService);
            lastSelectedPosition = position;
        }
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Undoes the registrations from onStart, so the preference and tint singletons stop
        // calling this fragment while it is stopped.
        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(listener);
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);

        ((MainActivity) getActivity()).restoreDragListener();
    }

    @Override
    public boolean handleBackPress()
    {
        // Back handling is delegated entirely to the group fragment, which onCreateView always
        // sets.
        return groupFragment.handleBackPress();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);

        // The code below needs getActivity for provider queries, so a detached fragment leaves the
        // menu without these items.
        if (isAdded() == false)
        {
            return;
        }

        inflater.inflate(R.menu.menu_myfiles, menu);

        // When the group fragment reports itself not deletable, the service-level actions (remove,
        // rename) are shown and new folder is hidden; otherwise the reverse.
        if (groupFragment != null && groupFragment.isDeletable() == false)
        {
            menu.findItem(R.id.menuItem_remove_service).setVisible(true);
            menu.findItem(R.id.menuItem_rename).setVisible(true);
            menu.findItem(R.id.menuItem_new_folder).setVisible(false);
        }
        else
        {
            menu.findItem(R.id.menuItem_remove_service).setVisible(false);
            menu.findItem(R.id.menuItem_rename).setVisible(false);
            menu.findItem(R.id.menuItem_new_folder).setVisible(true);
        }

        boolean visibleConfiguration = false;
        int visibleConfigurationCount = 0;

        ConfigurationBundlePreferenceContainer container = ConfigurationBundlePreferenceContainer.getInstance();

        // Types 4 and 5 are offered only while no service row of that type exists, so the menu
        // cannot add a second one. The items for types 3 and 2 depend only on their flags.
        visibleConfiguration = (hasServiceType(4) == false &&
                container.getRemoteRepository().isBoxEnabled());

        if (visibleConfiguration)
        {
            visibleConfigurationCount++;
        }

        menu.findItem(R.id.menuItem_box)
                .setVisible(visibleConfiguration);

        visibleConfiguration = (hasServiceType(5) == false &&
                container.getRemoteRepository().isOneDriveEnabled());

        if (visibleConfiguration)
        {
            visibleConfigurationCount++;
        }

        menu.findItem(R.id.menuItem_one_drive)
                .setVisible(visibleConfiguration);

        visibleConfiguration = container.getRemoteRepository().isGoogleDriveEnabled();

        if (visibleConfiguration)
        {
            visibleConfigurationCount++;
        }

        menu.findItem(R.id.menuItem_google_drive)
                .setVisible(visibleConfiguration);

        visibleConfiguration = container.getRemoteRepository().isDropboxEnabled();

        if (visibleConfiguration)
        {
            visibleConfigurationCount++;
        }

        menu.findItem(R.id.menuItem_dropbox)
                .setVisible(visibleConfiguration);

        // This only hides the item. For example, if types 4 and 5 already exist and the flags for
        // types 3 and 2 are off, the count is 0 and add_service is hidden; with any one item
        // visible it keeps the visibility set by the menu resource.
        if (visibleConfigurationCount == 0)
        {
            menu.findItem(R.id.menuItem_add_service).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        // Stays false for ids not handled here, which lets the activity or other fragments handle
        // them.
        boolean result = false;

        switch(menuItem.getItemId())
        {
            case R.id.menuItem_rename:
                // Renames the row whose id is selected in the spinner or, without a spinner, in
                // the services list.
                showRenameDialog(getSelectedServiceId());

                result = true;

                break;

            case R.id.menuItem_select_all:

                groupFragment.selectAll();
                result = true;

                break;

            case R.id.menuItem_new_folder:

                groupFragment.showRenameDialog(null);
                result = true;

                break;

            case R.id.menuItem_remove_service:

                showRemoveConfirmation();
                result = true;

                break;

            case R.id.menuItem_dropbox:

                // The long is the service_type stored in the new row; these numbers are the ones
                // hasServiceType and selectService compare against.
                createService(2L, getActivity().getString(R.string.dropbox));
                result = true;

                break;

            case R.id.menuItem_google_drive:

                // Google Drive needs GET_ACCOUNTS. Without it, creation is deferred to onPermissionResult
                // under request code 2.
                if (ContextCompat.checkSelfPermission(MyFilesFragment.this.getActivity(),
                        Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)
                {
                    Log.d(TAG, "Permission Manifest.permission.GET_ACCOUNTS NOT granted.");

                    ((RequestHandler) MyFilesFragment.this.getActivity()).handleRequest(MyFilesFragment.this,
                            2,
                            Manifest.permission.GET_ACCOUNTS,
                            R.string.permission_get_accounts_explanation);
                }
                else
                {
                    createService(3L, getActivity().getString(R.string.google_drive));
                }

                result = true;

                break;

            case R.id.menuItem_box:

                createService(4L, getActivity().getString(R.string.box));
                result = true;

                break;

            case R.id.menuItem_one_drive:

                createService(5L, getActivity().getString(R.string.one_drive));
                result = true;

                break;
        }

        return result;
    }

    /**
     * Inserts a row holding the type and display name, and returns the new row id parsed from the
     * URI that the provider returns.
     */
    private long createService(long serviceType, String serviceName)
    {
        ContentValues values = new ContentValues();

        values.put("service_type", serviceType);
        values.put("name", serviceName);

        Uri uri = getActivity().getContentResolver().insert(MyFileService.D.URI, values);

        return ContentUris.parseId(uri);
    }

    @Override
    public void onServiceSelected(MyFileService myFileService)
    {
        // Kept so a later reload can reselect this service by id; getCurrentFileId also returns
        // it.
        serviceId = myFileService.getId();

        groupFragment.selectService(myFileService);

        // invalidateOptionsMenu goes through getActivity, so it runs only while the fragment is
        // added.
        if(isAdded())
        {
            getActivity().invalidateOptionsMenu();
        }
    }

    private long getSelectedServiceId()
    {
        // servicesGroupFragment exists only in the two-pane layout, which is the case where the
        // spinner is expected to be absent.
        return serviceSpinner != null ? serviceSpinner.getSelectedItemId() : servicesGroupFragment.getSelectedItemId();
    }

    /**
     * Loads the current name of the row with targetId to prefill the dialog, and expects that row
     * to exist. The positive action writes the edited text back to the same row URI.
     */
    private void showRenameDialog(final long targetId)
    {
        Cursor cursor = getActivity().getContentResolver().query(ContentUris.withAppendedId(MyFileService.D.URI, targetId),
                new String[] { "name" }, null, null, null);
        cursor.moveToFirst();

        String currentName = cursor.getString(cursor.getColumnIndex("name"));
        cursor.close();
        final EditTextDialog editDialog = new EditTextDialog(getActivity());
        editDialog.setTitle(R.string.rename_service);
        editDialog.setText(currentName);
        editDialog.setPositiveAction(new Runnable() {
            @Override
            public void run()
            {
                ContentValues vals = new ContentValues();
                vals.put("name", "" + editDialog.getText());
                getActivity().getContentResolver().update(ContentUris.withAppendedId(MyFileService.D.URI, targetId),
                        vals, null,
                        null);
            }
        });
        editDialog.show();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int arg0, Bundle arg1) {
        // Loads all columns of all service rows with no selection or sort order, so spinner
        // positions match the provider's row order.
        return new CursorLoader(getActivity(), MyFileService.D.URI, null, null, null, null);
    }

    /**
     * Picks a selection by comparing row counts before and after the swap. For example, going from
     * 3 rows to 4 means a service was added, so position 3 (the last) is selected. Going from 4
     * rows to 3 selects position 0. With the same count and serviceId set, the row with that id is
     * selected, or 0 if it is gone. On the first load the adapter has no cursor, so oldCnt equals
     * the new count and only the id branch can apply.
     */
    public void updateServiceCursor(Loader<Cursor> loader, Cursor data)
    {
        int oldCnt = data.getCount();
        MyFilesServicesGroupAdapter adapter = ((MyFilesServicesGroupAdapter) serviceSpinner.getAdapter());

        if (adapter.getCursor() != null)
        {
            oldCnt = adapter.getCursor().getCount();
        }

        adapter.swapCursor(data);

        if (oldCnt < data.getCount())
        {
            serviceSpinner.setSelection(data.getCount() - 1);
        }
        else if (oldCnt > adapter.getCount() &&
                adapter.getCount() > 0)
        {
            serviceSpinner.setSelection(0);
        }
        else if(serviceId != -1)
        {
            // -1 from findRowPosition means the id was not found among the rows.
            int position = QueryUtils.findRowPosition(serviceId, data);
            position = position == -1 ? 0 : position;
            serviceSpinner.setSelection(position);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data)
    {
        updateServiceCursor(loader, data);
    }

    /**
     * Drops the adapter's cursor reference when the loader resets, so the adapter stops reading a
     * cursor the loader is about to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader)
    {
        ((MyFilesServicesGroupAdapter) serviceSpinner.getAdapter()).swapCursor(null);
    }

    private void showRemoveConfirmation()
    {
        AlertDialogs.messageDialog(getActivity(), getString(R.string.remove_service_confirmation), new Runnable() {
            @Override
            public void run()
            {
                groupFragment.refreshCurrentList();
            }
        }).show();
    }

    /**
     * Counts provider rows whose service_type equals the argument, passed as a string selection
     * argument. The cursor is closed before the method returns.
     */
    private boolean hasServiceType(int bitmask)
    {
        Cursor cursor = getActivity().getContentResolver().query(MyFileService.D.URI, null,
                "service_type=?", new String[]{bitmask + ""}, null);
        boolean hasService = cursor.getCount() > 0;

        cursor.close();

        return hasService;
    }

    @Override
    public void onFileSelected(MyFile file)
    {
        // Stored so getCurrentFile can return it and so it is saved into the instance-state
        // bundle.
        activeDirectory = file;
    }

    @Override
    public MyFile getCurrentFile()
    {
        return activeDirectory;
    }

    @Override
    public long getCurrentFileId()
    {
        return serviceId;
    }

    // Request codes: 0 storage for a selected service, 1 accounts for a selected service, 2 accounts for a new Google Drive service
    @Override
    public void onPermissionResult(int requestCode, int grantResult)
    {
        // Used only for the log line below; an unrecognised code logs an empty name.
        String permission = "";
        boolean granted = grantResult == PackageManager.PERMISSION_GRANTED;

        switch(requestCode)
        {
            case 2:

                permission = "GET_ACCOUNTS";

                if (granted)
                {
                    // A grant completes the service creation deferred from onOptionsItemSelected;
                    // a denial adds nothing.
                    createService(3L, getActivity().getString(R.string.google_drive));
                }

                break;

            case 0:

                permission = "WRITE_EXTERNAL_STORAGE";

                restoreSelection(granted);

                break;


            case 1:

                permission = "GET_ACCOUNTS";

                restoreSelection(granted);

                break;
        }

        Log.d(TAG, "Permission Manifest.permission." + permission + " granted: " + granted);
    }

    /**
     * On a grant, the spinner returns to pendingPosition and selectService runs again, now passing
     * the permission check. On a denial, the spinner reverts to lastSelectedPosition and that
     * service is re-applied. For example, with position 0 applied, choosing position 2 of type 1
     * and then denying storage puts the spinner back on 0.
     */
    private void restoreSelection(boolean granted)
    {
        if (granted)
        {
            ((MyFilesServicesGroupAdapter) serviceSpinner.getAdapter()).notifyDataSetChanged();
            serviceSpinner.setSelection(pendingPosition);

            selectService(pendingPosition);
        }
        else
        {
            serviceSpinner.setSelection(lastSelectedPosition);

            selectService(lastSelectedPosition);
        }
    }

    /**
     * Installed on MainActivity in onStart and restored in onStop. Returning true for
     * ACTION_DRAG_STARTED keeps this view receiving the drag's later events. For every other
     * action, the result is whatever pasteClip returns for the event's clip data.
     */
    private final View.OnDragListener dragListener = new View.OnDragListener() {

        @Override
        public boolean onDrag(View v, DragEvent event)
        {
            return event.getAction() == DragEvent.ACTION_DRAG_STARTED || groupFragment.pasteClip(event.getClipData());
        }
    };
}
