/*
 * Shows a cloud service's folders in the file list by handing every remote operation to an
 * AccessAdapter chosen from the service type. The adapter's callbacks steer the fragment. A
 * successful connection loads the root folder, errors show a toast and the empty state, and failed
 * authentication removes the service. Each navigateTo starts a background task that lists the
 * folder through the adapter and then calls setFiles and refreshes the list. Activity results are
 * passed to the adapter so it can finish authentication.
 */
package com.quanovo.btchub.myfiles;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.myfiles.accessadapters.AccessAdapter;
import com.quanovo.btchub.myfiles.accessadapters.AccessAdapterListener;
import com.quanovo.btchub.myfiles.accessadapters.BoxAdapter;
import com.quanovo.btchub.myfiles.accessadapters.CommunicationException;
import com.quanovo.btchub.myfiles.accessadapters.DropboxAdapter;
import com.quanovo.btchub.myfiles.accessadapters.GoogleDriveAccessAdapter;
import com.quanovo.btchub.myfiles.accessadapters.OneDriveAccessAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class RemoteFileListAdapter extends ServiceFilesAdapter implements AccessAdapterListener, ActivityResultListener {
    /**
     * Set once in the constructor; connecting, listing, auth handling and unlinking all go through
     * it.
     */
    private final AccessAdapter accessAdapter;

    public RemoteFileListAdapter(MyFileService service, MyFilesGroupFragment fragment, Context context) {
        super(service,fragment,context);
    // Any other type throws IllegalArgumentException, so construction fails. DropboxAdapter and
    // BoxAdapter query their database rows with service_type "2" and "4", which match their cases
    // here.
    switch(service.getServiceType()) {
            case 2:
                accessAdapter = new DropboxAdapter(context, service); break;
            case 5:
                accessAdapter = new OneDriveAccessAdapter(context, service); break;
            case 3:
                accessAdapter = new GoogleDriveAccessAdapter(context, service);break;
            case 4:
                accessAdapter = new BoxAdapter(context, service); break;
            default:
                throw new IllegalArgumentException("ServiceType "+service.getServiceType()+" not known");
        }
        // Routes the access adapter's notifications back into the on... methods of this class.
        accessAdapter.setListener(this);
    }

    @Override
    public void onConnected() {
        // Reached after connect or handleAuthResult succeeds; the fragment then loads the root
        // folder.
        fragment.loadRootFolder();
    }

    @Override
    public void onCommunicationError() {
        // Goes through runOnUiThread because this can fire from ListLoadTask's background thread.
        // Box and Dropbox call notifyCommunicationError inside listFiles. With a non-Activity
        // context nothing is shown.
        if(mContext instanceof Activity) {
            ((Activity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(mContext, R.string.communication_error, Toast.LENGTH_LONG).show();
                    fragment.setEmptyState(true);
                }
            });
        }
    }

    @Override
    public void onAuthFailed() {
        // A cancelled or failed authentication removes the service row and unlinks the adapter,
        // via deleteFromDatabase.
        deleteFromDatabase();
    }

    /**
     * Casts the context to MainActivity, so any other context throws ClassCastException. This
     * adapter becomes the pending callback, and handleActivityResult then forwards the result to
     * the access adapter.
     */
    @Override
    public void onAuthRequired() {
        ((MainActivity)mContext).setPendingFileCallback(this);
    }

    /**
     * Progress and completed downloads are ignored by the list.
     */
    @Override
    public void onProgress(MyFile file, long bytesTransfered) {
    }

    @Override
    public void onDownloadComplete(MyFile fileName) {
    }

    @Override
    public void navigateTo(File file) {
        // Remote adapters address items through MyFile data such as file ids, so plain File
        // arguments are rejected before any state changes.
        if(!(file instanceof MyFile)) {
            throw new IllegalArgumentException("FileListAdapterRemoteService does not accept argument of type File.");
        }
        fragment.setEmptyState(false);
        super.navigateTo(file);
        // A fresh task is created on each navigation, because an AsyncTask instance can be
        // executed only once.
        ListLoadTask task = new ListLoadTask();
        task.execute((MyFile)file);
    }

    @Override
    public void connect() {
        accessAdapter.connect();
    }

    /**
     * Besides the base removal, unlink clears the adapter's stored authentication. DropboxAdapter
     * unlinks its session; the base AccessAdapter does nothing.
     */
    @Override
    public void deleteFromDatabase() {
        super.deleteFromDatabase();
        accessAdapter.unlink();
    }

    @Override
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        this.accessAdapter.handleAuthResult(requestCode, resultCode, data);
    }

    /**
     * Replays an OK result through handleAuthResult. For Dropbox, stored tokens make it call
     * notifyConnected, which reloads the root folder.
     */
    @Override
    public void onRefresh() {
        //Pretend that authentication has been completed.
        this.handleActivityResult(Activity.RESULT_OK,Activity.RESULT_OK,null);
    }

    /**
     * Lists one folder off the UI thread. A CommunicationException is caught in the background and
     * kept in communicationError. onPostExecute then reports it on the UI thread.
     */
    private class ListLoadTask extends AsyncTask<MyFile,Integer,List<MyFile>> {
        private CommunicationException communicationError;
        @Override
        protected List<MyFile> doInBackground(MyFile... params) {
            return loadFiles(params);
        }

        @Override
        protected void onProgressUpdate(Integer[] progress) {
            reportProgress(progress);
        }

        @Override
        protected void onPostExecute(List<MyFile> files) {
            showResult(files);
        }

        protected List<MyFile> loadFiles(MyFile... path) {
            List<MyFile> ret = null;
            try {
                // Only the first argument is used; the exception leaves ret null.
                ret = accessAdapter.listFiles(path[0]);
            } catch(CommunicationException e) {
                communicationError = e;
            }
            return ret;
        }

        protected void reportProgress(Integer... progress) {

        }

        protected void showResult(List<MyFile> result) {
            // Both a caught exception and a null result show the error toast and replace the list
            // with an empty one, so the previous folder's entries are not left on screen.
            if(communicationError != null || result == null) {
                Toast.makeText(mContext, R.string.communication_error, Toast.LENGTH_LONG).show();
                setFiles(new ArrayList<MyFile>());
            } else {
                setFiles(result);
            }
            fragment.refreshList(); //Refresh the view to show new data
        }
    }
}
