/*
 * Lists feeds from a cursor loader, sorted by title, with a post count on each row. A tapped row's
 * id is passed to the enclosing FeedsFragment through selectFeed. The steps run in order:
 * onCreateView builds the list and adapter, and onActivityCreated then starts the loader whose
 * cursor is swapped into that adapter. On the first load it can pick a feed by itself, either from
 * the "_id" argument or from the first row. Between onStart and onStop it listens for tint changes
 * and redraws its rows when one arrives.
 */
package com.quanovo.btchub.feeds;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.common.models.Feed;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.mainactivity.DrawerStateListener;

public class FeedsContainerFragment extends Fragment
        implements TintChangeListener
{
    public static final String TAG = FeedsContainerFragment.class.getSimpleName();

    private FeedCategoryAdapter adapter;
    private ListView listView;

    /**
     * These callbacks use adapter and listView, so the loader is started only from
     * onActivityCreated, after onCreateView has assigned both.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle bundle)
        {
            // Queries every feed together with its post count, with no projection or filter,
            // ordered by title ascending.
            return new CursorLoader(getActivity(), Feed.D.URI_FEEDS_WITH_POSTS_COUNT,
                    null, null, null, "title ASC");
        }


        @Override
        public void onLoadFinished(Loader loader, Object data)
        {
            handleFeedsLoaded(loader, (Cursor) data);
        }

        @Override
        public void onLoaderReset(Loader loader)
        {
            // Drops the old cursor so the adapter stops reading it once the loader resets.
            adapter.swapCursor(null);
        }

        // Auto-selection happens only while the parent's feedId is still -1, and then only in
        // tablet landscape or when an argument id was passed. Example: with no argument (0) in
        // tablet landscape and rows present, row 0 is checked and that row's id is selected. With
        // argument 42, the row whose id is 42 is checked and 42 is selected. An empty list passes
        // -1.
        public void handleFeedsLoaded(Loader<Cursor> loader, Cursor cursor)
        {
            adapter.swapCursor(cursor);
            FeedsFragment f = getFeedsFragment();
            // The "_id" argument (BaseColumns._ID) defaults to 0, which means no feed was
            // requested.
            int paramsFeedId = getArguments() != null ? getArguments().getInt(BaseColumns._ID) : 0;

            //Select a feed on startup. Only runs when feedID is not yet set.
            if (f.getFeedId() == -1 && (App.isTabletLandscape() || paramsFeedId != 0))
            {
                if (listView.getAdapter().getCount() > 0)
                {
                    int selectFeedId = paramsFeedId == 0 ? (int) listView.
                            getItemIdAtPosition(0) : paramsFeedId;

                    if (paramsFeedId == 0)
                    {
                        listView.setItemChecked(0, true);
                    }
                    else
                    {
                        //setItemChecked has to be called because it deals with the
                        //interface highlight
                        listView.setItemChecked(indexOfItemId(paramsFeedId), true);
                    }
                    // The requested id is selected even when no row matches it; in that case
                    // indexOfItemId falls back to row 0 for the highlight.
                    f.selectFeed(selectFeedId);
                }
                else
                {
                    // With no rows, -1 is passed on as the feed id.
                    f.selectFeed(-1);
                }
            }
        }

        // Linear scan over the list's row ids. It returns 0, the first row, when the id is absent.
        private int indexOfItemId(long id)
        {
            for (int i = 0; i < listView.getCount(); i++)
            {
                if (listView.getItemIdAtPosition(i) == id)
                {
                    return i;
                }
            }
            return 0;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onTintChanged()
    {
        // Rebinding the rows makes bindView apply the current tint again.
        adapter.notifyDataSetChanged();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.frag_feeds_feeds_container, container, false);
        listView = (ListView) v.findViewById(R.id.listView_feeds);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Outside tablet landscape the row is unchecked right away, so no highlight stays
                // on it.
                if (!App.isTabletLandscape())
                {
                    listView.setItemChecked(i, false);
                }

                FeedsFragment f = getFeedsFragment();
                // The cursor row id is used as the feed id, narrowed from long to int.
                f.selectFeed((int) l);
            }
        });

        listView.setOnLongClickListener(null);

        // Starts without a cursor; the loader supplies one later through swapCursor.
        adapter = new FeedCategoryAdapter(getActivity(), null, true);
        listView.setAdapter(adapter);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(R.id.loader_feeds, null, this.loaderCallbacks);
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // In this case the hosting activity must implement DrawerStateListener, because it is cast
        // without a check.
        if (! App.isTabletLandscape())
        {
            ((DrawerStateListener)getActivity()).onDrawerEnabledChanged(true);
        }

        // Paired with the removal in onStop, so the shared container holds this fragment only
        // while it is started.
        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
    }

    private FeedsFragment getFeedsFragment()
    {
        // Assumes this fragment is nested in a FeedsFragment. Another parent type causes a
        // ClassCastException, and a fragment with no parent gets null.
        return ((FeedsFragment) getParentFragment());
    }

    /**
     * Each row view carries its FeedHolder as a tag under R.id.holder, so bindView reaches the
     * title and count views without searching again. The holder field is only a scratch variable
     * shared by newView and bindView.
     */
    private class FeedCategoryAdapter extends CursorAdapter
    {
        private FeedHolder holder;

        public FeedCategoryAdapter(Context context, Cursor c, boolean autoRequery)
        {
            super(context, c, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup group)
        {
            LayoutInflater li = ViewUtils.inflaterFor(context);

            View v = li.inflate(R.layout.list_item_feedcategory, group, false);

            holder = new FeedHolder();

            holder.titleView = (TextView) v.findViewById(R.id.feedTitle);
            holder.countView = (TextView) v.findViewById(R.id.feedDataCount);

            v.setTag(R.id.holder, holder);

            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor)
        {
            ColorTinter ct = ColorTinter.getInstance();

            holder = (FeedHolder) view.getTag(R.id.holder);

            // getColumnIndexOrThrow throws if the query result has no title column.
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            holder.titleView.setText(title);

            ct.tintTextAll(holder.titleView);

            // The number shown is the virtual_posts_amount column from the feeds-with-count query.
            int virtualPost = cursor.getInt(cursor.getColumnIndex(
                    "virtual_posts_amount"));

            holder.countView.setText(String.valueOf(virtualPost));
            ct.tintTextAll(holder.countView);
        }
    }

    class FeedHolder
    {
        public TextView titleView;
        public TextView countView;
    }
}
