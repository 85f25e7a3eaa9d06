package com.quanovo.btchub.common.loaders;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loads a list built from a cursor in the background. loadInBackground hands its cursor to
 * changeCursor: the loader keeps it open while the data is in use, reloads when its content
 * changes, and closes it when a newer one arrives or the loader is reset.
 */
public abstract class AsyncTaskLoaderWithCursorSupport<T> extends AsyncTaskLoader<T> {

    private final ForceLoadContentObserver mObserver = new ForceLoadContentObserver();
    private Cursor mCursor;
    private T mData;

    public AsyncTaskLoaderWithCursorSupport(Context context) {
        super(context);
    }

    protected synchronized void changeCursor(Cursor cursor) {
        if (cursor == mCursor) {
            return;
        }
        Cursor oldCursor = mCursor;
        mCursor = cursor;
        if (cursor != null) {
            cursor.registerContentObserver(mObserver);
        }
        if (oldCursor != null && !oldCursor.isClosed()) {
            oldCursor.unregisterContentObserver(mObserver);
            oldCursor.close();
        }
    }

    @Override
    public void deliverResult(T data) {
        if (isReset()) {
            return;
        }
        mData = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mData != null) {
            deliverResult(mData);
        }
        if (takeContentChanged() || mData == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    public void onCanceled(T data) {
        super.onCanceled(data);
        if (isReset()) {
            changeCursor(null);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mData = null;
        changeCursor(null);
    }
}
