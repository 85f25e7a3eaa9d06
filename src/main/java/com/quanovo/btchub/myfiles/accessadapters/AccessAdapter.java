/*
 * Base class for cloud storage adapters. It holds the service record, the context and the local
 * files directory, and forwards state changes to one optional listener. Subclasses implement
 * connect, handleAuthResult, listFiles and download. upload, delete, reset and unlink have default
 * versions that return false or do nothing.
 */
package com.quanovo.btchub.myfiles.accessadapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.FileUtils;

import java.io.File;
import java.util.List;

/**
 * A class for accessing a cloud service.
 *
 */
public abstract class AccessAdapter {
    private static final String TAG = AccessAdapter.class.getSimpleName();
    final MyFileService service;
    final Context mContext;
    /**
     * Holds a single listener; a later setListener call replaces it.
     */
    private AccessAdapterListener listener;
    /**
     * Resolved from FileUtils.getMyFilesDir when the adapter is constructed.
     */
    final File storageDir;

    /**
     * Registers a listener that will be informed about state changes of the adapter
     * @param listener The listener to be informed.
     */
    public void setListener(AccessAdapterListener listener) {
        this.listener = listener;
    }

    /**
     * Each notify helper does nothing while no listener is set, so subclasses may call them before
     * setListener.
     */
    void notifyConnected() {
        if(listener != null) {
            listener.onConnected();
        }
    }

    void notifyCommunicationError() {
        if(listener != null) {
            listener.onCommunicationError();
        }
    }

    void notifyAuthFailed() {
        if(listener != null) {
            listener.onAuthFailed();
        }
    }

    void notifyAuthRequired() {
        if(listener != null) {
            listener.onAuthRequired();
        }
    }

    void notifyProgress(MyFile fileName, long bytes) {
        if(listener != null) {
            listener.onProgress(fileName, bytes);
        }
    }

    void notifyDownloadComplete(MyFile fileName) {
        if(listener != null) {
            listener.onDownloadComplete(fileName);
        }
    }

    /**
     * Box and Dropbox return CONNECTED once stored tokens are applied, and RUNNING after starting
     * interactive authentication.
     */
    public enum ConnectResult { CONNECTED, RUNNING, ASYNC };
    /**
     * BoxAdapter returns NOTHING_DONE for request codes it did not launch.
     */
    public enum AuthenticationCallbackResult { AUTHENTICATION_SUCCESSFUL, AUTHENTICATION_RUNNING, AUTHENTICATION_FAILED, NOTHING_DONE };


    public AccessAdapter(Context context, MyFileService service) {
        mContext = context;
        this.service = service;
        this.storageDir = FileUtils.getMyFilesDir();
    }

    /**
     * Needs an Activity context; any other context only logs and returns false. The resultCode
     * argument is passed to startActivityForResult as the request code, and it comes back as
     * requestCode in handleAuthResult.
     */
    boolean launchActivityForResult(Intent intent, int resultCode) {
        if(mContext instanceof Activity) {
            ((Activity) mContext).startActivityForResult(intent, resultCode);
            return true;
        } else {
            Log.e("BTC","Error, cannot start activity from service.");
            return false;
        }
    }

    public void reset() {
        //Optional
    }

    /**
     * Connects to the remote cloud storage and returns the state the adapter is in.
     * @return How the method was executed
     */
    public abstract ConnectResult connect();

    public abstract AuthenticationCallbackResult handleAuthResult(int requestCode, int resultCode, Intent intent);

    public abstract boolean download(MyFile task, File destinationFile) throws CommunicationException;

    public abstract List<MyFile> listFiles(MyFile task) throws CommunicationException;

    public boolean upload(MyFile fileName, File destination) {
        return false;
    }

    /**
     * Unless overridden, this logs the adapter class and returns false.
     */
    public boolean delete(MyFile fileName) {
        Log.e(TAG, "Delete not supported by "+getClass().getName());
        return false;
    }

    /**
     * Removes the authentication data for this service. (e.g. the access key)
     */
    public void unlink() {
        //Optional
    }

}
