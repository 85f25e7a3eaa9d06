/*
 * Shows the configured file services from the MyFileService content provider as a single-choice
 * list and reports the chosen service to the parent fragment, which must implement MyFilesHost. A
 * CursorLoader supplies the rows, onCursorLoaded decides which row to select after each load, and
 * selectItem performs the selection. Device storage and Google Drive rows first need a runtime
 * permission: selectItem holds the row in pendingIndex and asks the activity, which must implement
 * RequestHandler. onPermissionResult then resumes with that row or falls back to selectedIndex.
 * Tint changes redraw the rows while the fragment is started.
 */
package com.quanovo.btchub.myfiles;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.RequestHandler;
import com.quanovo.btchub.common.callbacks.SizeListener;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners.TintChangeListener;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

public class MyFilesServicesGroupFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        SizeListener, TintChangeListener {

    private static final String TAG = MyFilesServicesGroupFragment.class.getSimpleName();

    /**
     * These codes match the device storage and Google Drive cases in FileImportTask's adapter
     * choice.
     */
    private static final int SERVICE_TYPE_DEVICE = 1;
    private static final int SERVICE_TYPE_GOOGLE = 3;
    private static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 10;
    private static final int REQUEST_CODE_GET_ACCOUNTS = 11;

    private Context mContext;

    private CursorAdapter listAdapter;
    private MyFilesHost hostCallback;
    /**
     * selectedIndex is the last row handed to the host; pendingIndex is a row waiting for a
     * permission answer.
     */
    private int selectedIndex, pendingIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = getActivity();
        // Throws ClassCastException unless the parent fragment implements MyFilesHost.
        hostCallback = (MyFilesHost) getParentFragment();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onStop, so tint callbacks arrive only while the fragment is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    @Override
    public void onTintChanged() {
        listAdapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout fragment = (FrameLayout) super.onCreateView(inflater, container, savedInstanceState);
        ViewUtils.addShadow(mContext, fragment);
        return fragment;
    }

    void selectItem(int position) {
        Cursor c = listAdapter.getCursor();
        // -1 means restore the host's current service: the row with its id, else row 0.
        if(position == -1) {
            position = QueryUtils.findRowPosition(
                    hostCallback.getCurrentFileId(), c);
            if(position == -1) {
                position = 0;
            }
        }
        // Fails for an empty cursor or an out-of-range position, and then nothing is selected.
        if(!c.moveToPosition(position)) {
            return;
        }
        MyFileService service = new MyFileService(c);
        if(service.getServiceType() == SERVICE_TYPE_DEVICE &&
                (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED)) {
            Log.d(TAG, "Permission Manifest.permission.WRITE_EXTERNAL_STORAGE NOT granted for SERVICE_TYPE DEVICE.");
            // The selection is put on hold, and the previous row stays checked so the highlight
            // matches what the host still shows.
            pendingIndex = position;
            ((RequestHandler) getActivity()).handleRequest(this, REQUEST_CODE_WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, R.string.permission_write_external_storage_explanation);
            // getListView needs the fragment to be attached.
            if(isAdded()) {
                getListView().setItemChecked(selectedIndex, true);
            }
        } else if(service.getServiceType() == SERVICE_TYPE_GOOGLE &&
                (ContextCompat.checkSelfPermission(getActivity(),
                        Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_DENIED)) {
            Log.d(TAG, "Permission Manifest.permission.GET_ACCOUNTS NOT granted for SERVICE_TYPE GOOGLE_DRIVE.");
            pendingIndex = position;
            ((RequestHandler) getActivity()).handleRequest(this, REQUEST_CODE_GET_ACCOUNTS,
                    Manifest.permission.GET_ACCOUNTS, R.string.permission_get_accounts_explanation);
            if(isAdded()) {
                getListView().setItemChecked(selectedIndex, true);
            }
        } else {
            // Only this branch notifies the host and advances selectedIndex.
            hostCallback.onServiceSelected(new MyFileService(c));
            selectedIndex = position;
            if(isAdded()) {
                getListView().setItemChecked(position, true);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter exists before initLoader so onLoadFinished can swap its cursor; single
        // choice mode lets setItemChecked highlight a row.
        listAdapter = new MyFilesServicesGroupAdapter(getActivity());
        setListAdapter(listAdapter);
        LoaderManager lm = getLoaderManager();
        lm.initLoader(R.id.loader_usergroup, null, this);
        ((ViewGroup) getListView().getParent()).setBackgroundColor
                (getResources().getColor(R.color.bg_secondary));
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    @Override
    public void onListItemClick(ListView listView, View v, int position, long id) {
        selectItem(position);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // All columns of all services, in the provider's default order.
        return new CursorLoader(getActivity(), MyFileService.Contract.URI, null, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onCursorLoaded(loader, data);
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        // The old count must be read before swapCursor replaces the cursor. On the first load
        // there is no old cursor, so oldCount equals the new count and the id lookup decides.
        // Example: 3 rows becoming 4 selects row 3, the last; 4 becoming 3 selects row 0; an
        // unchanged count reselects the host's current id, or row 0 if it is gone or unset.
        int oldCount = cursor.getCount();
        if(listAdapter.getCursor() != null) {
            oldCount = listAdapter.getCursor().getCount();
        }
        listAdapter.swapCursor(cursor);
        long currentId = hostCallback.getCurrentFileId();
        if(oldCount < cursor.getCount()) {
            selectItem(cursor.getCount() - 1);
        } else if(oldCount > listAdapter.getCount() && listAdapter.getCount() > 0){
            selectItem(0);
        } else if(currentId != -1){
            int newPosition = QueryUtils.findRowPosition(currentId, cursor);
            if(newPosition == -1) {
                newPosition = 0;
            }
            selectItem(newPosition);
        } else {
            selectItem(0);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is releasing.
        listAdapter.swapCursor(null);
    }

    @Override
    public void onPermissionResult(int requestCode, int result) {
        if (requestCode == REQUEST_CODE_WRITE_EXTERNAL_STORAGE ||
                requestCode == REQUEST_CODE_GET_ACCOUNTS) {
            // On a grant the rows are redrawn and the held row is retried; on a denial the
            // previous row is selected again and re-reported to the host.
            if(result == PackageManager.PERMISSION_GRANTED) {
                Log.d(TAG, "Permission code " + requestCode + " granted.");
                listAdapter.notifyDataSetChanged();
                selectItem(pendingIndex);
            } else {
                Log.d(TAG, "Permission code " + requestCode + " NOT granted.");
                selectItem(selectedIndex);
            }
        }
    }
}
