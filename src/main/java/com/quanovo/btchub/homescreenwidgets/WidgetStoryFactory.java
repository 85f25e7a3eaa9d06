/*
 * Supplies the rows of a home-screen story widget. The first onDataSetChanged posts to the main
 * looper to create a loader for up to ten stories and register this factory as its listener. When
 * a load finishes, loadBitmaps builds one bitmap per row, swaps the cursor and bitmap list under
 * this object's monitor, and asks the widget manager to refresh. getCount and getViewAt then read
 * the new pair. Each row's fill-in intent carries the story id that the provider's click template
 * receives.
 */
package com.quanovo.btchub.homescreenwidgets;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.story.StoryOpener;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Remote views factory that gets the data we need.
 */
class WidgetStoryFactory implements Loader.OnLoadCompleteListener,
        RemoteViewsService.RemoteViewsFactory {

    /**
     * Created once, on the first onDataSetChanged. Later refreshes rely on the CursorLoader
     * reloading itself when its content changes.
     */
    private CursorLoader loader;
    private final Context mContext;
    private final int appWidgetId;
    private Cursor cursor;
    /**
     * Kept aligned with the cursor, one bitmap per row in the same order, so getViewAt can index
     * both with the same position.
     */
    private List<Bitmap> bitmaps;
    private static final String TAG = WidgetStoryFactory.class.getSimpleName();

    @Override
    public void onLoadComplete(Loader loader, Object data) {
        // The raw listener type needs this cast. The loader here is a CursorLoader, so the data is
        // a Cursor.
        loadBitmaps(loader, (Cursor) data);
    }

    public WidgetStoryFactory(Context context, Intent intent) {
        mContext = context;
        // If the extra is missing, the id is INVALID_APPWIDGET_ID, and the refresh in loadBitmaps
        // targets no widget.
        appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID);
    }


    @Override
    public void onCreate() {
    }

    @Override
    public synchronized void onDestroy() {
        //cleanup
        if (loader != null) {
            // Unregistering first means a load that finishes late will not call back into this
            // factory. The current cursor is closed afterwards.
            loader.unregisterListener(this);
            loader.cancelLoad();
            loader.stopLoading();

            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public synchronized int getCount() {
        // Reports 0 until the first load has delivered a cursor.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        final RemoteViews rv;

        // Returning null here makes the host show its loading view for the row.
        if (cursor == null || cursor.getCount() == 0) {
            Log.d(TAG, "no data, do nothing");
            return null;
        }

        final Story story;
        Bitmap bitmap;

        // Moving the cursor and reading the row must not interleave with loadBitmaps swapping or
        // closing the cursor, because the cursor position is shared.
        synchronized (this) {
            try {
                cursor.moveToPosition(position);
                story = new Story(cursor);
                // The index matches the cursor position because loadBitmaps pads the list to the
                // cursor's count.
                bitmap = bitmaps.get(position);
            } catch (IllegalStateException e) {
                e.printStackTrace();
                Crashlytics.getInstance().core.logException(e);
                return null;
            }
        }

        rv = new RemoteViews(mContext.getPackageName(), R.layout.widget_item_story);
        rv.setTextViewText(R.id.textView_title, story.getTitle());

        rv.setImageViewBitmap(R.id.imageView_icon, bitmap);

        // Next, we set a fill-intent which will be used to fill-in the pending intent template
        // which is set on the collection view in WidgetStoryProvider.
        final Bundle extras = new Bundle();
        // The provider reads this same key from the click broadcast and opens that story.
        extras.putInt("com.quanovo.android.btchub.storywidget.EXTRA_ITEM", story.getId());

        final Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        rv.setOnClickFillInIntent(R.id.rootView, fillInIntent);

        return rv;
    }

    @Override
    public RemoteViews getLoadingView() {
        // The bare item layout is shown while a row is still loading.
        return new RemoteViews(mContext.getPackageName(), R.layout.widget_item_story);
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public void onDataSetChanged() {

        // Only the first call creates the loader. Later calls return at once, including the one
        // the widget manager triggers after each load.
        if (loader == null) {
            final Handler mainLooperHandler = new Handler(mContext.getMainLooper());
            mainLooperHandler.post(new Runnable() {
                @Override
                public void run() {
                    QueryOptions queryOptions = new QueryOptions();
                    queryOptions.limit = 10;
                    queryOptions.orderBy = "created_at DESC, content_score DESC, title";
                    // Assigned under the monitor because onDestroy reads and tears down the loader
                    // under the same lock.
                    synchronized (WidgetStoryFactory.this) {
                        loader = HubDataAccess.getInstance().createStoriesForUserLoader(mContext, queryOptions);
                        loader.registerListener(0, WidgetStoryFactory.this);
                        loader.startLoading();
                    }
                }
            });
        }
    }

    /**
     * Loads bitmaps for the stories of the loaded {@link Story} cursor
     */
    public void loadBitmaps(Loader<Cursor> loader, final Cursor data) {

        // When data is null, bitmaps and cursor both become null, so getCount returns 0.
        List<Bitmap> bitmapList = null;

        if (data != null) {
            bitmapList = new ArrayList<>(data.getCount());
            try {
                data.moveToFirst();
                while (!data.isAfterLast()) {

                    Story story = new Story(data);
                    // Each bitmap is loaded with the generic story drawable as fallback.
                    Bitmap bitmap = StoryOpener.loadBitmap(story, ImageProcessor.IconSize.Large, R.drawable.im_generic_story_list);
                    bitmapList.add(bitmap);
                    data.moveToNext();
                }
            } catch (IllegalStateException e) {
                Crashlytics.getInstance().core.logException(e);
                e.printStackTrace();
            } finally {
                // Runs whether or not the loop finished. For example, if row 4 of 10 throws, 3
                // bitmaps exist and 7 generic ones are added.
                while (bitmapList.size() < data.getCount()) {
                    bitmapList.add(BitmapFactory.decodeResource(App.getContext().getResources(), R.drawable.im_generic_story_list));
                }
            }
        }

        synchronized (this) {
            // The old cursor is closed under the lock, so getViewAt cannot be reading it at that
            // moment.
            if (this.cursor != null) {
                this.cursor.close();
            }
            bitmaps = bitmapList;
            this.cursor = data;
        }
        final AppWidgetManager mgr = AppWidgetManager.getInstance(mContext);
        // The host calls onDataSetChanged again and then re-reads the count and the rows. With the
        // loader already set, that call does not reload.
        mgr.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stack_view);

    }


}
