/*
 * Callbacks an AccessAdapter uses to report connection, authentication state, errors, transfer
 * progress and finished downloads.
 */
package com.quanovo.btchub.myfiles.accessadapters;

import com.quanovo.btchub.common.models.files.MyFile;

public interface AccessAdapterListener {
    void onConnected();
    void onCommunicationError();
    void onAuthFailed();
    void onAuthRequired();
    void onProgress(MyFile file, long kbytesTransfered);
    void onDownloadComplete(MyFile file);
}
