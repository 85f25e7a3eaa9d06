/*
 * Base for the download processors run by ParallelRunner. It holds the context, the app resources
 * and the shared DownloadNotification that subclasses report progress to.
 */
package com.quanovo.btchub.sync.files;

import android.content.Context;
import android.content.res.Resources;

import com.quanovo.btchub.App;

public abstract class BaseDownloadTask<E> implements ParallelRunner.ItemProcessor<E> {
    final Resources resources = App.getContext().getResources();
    final Context mContext;
    final DownloadNotification notifier;

    public BaseDownloadTask(DownloadNotification notifier, Context context) {
        mContext = context;
        this.notifier = notifier;
    }

}
