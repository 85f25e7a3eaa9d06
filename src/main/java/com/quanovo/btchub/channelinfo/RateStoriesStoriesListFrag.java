/*
 * Lists one channel's stories ordered by rating count, highest or lowest first, and serves as one
 * pane of the ratings tab. newInstance copies the given arguments and adds a "sort_order" flag.
 * onCreate checks for the "_id" key and reads that flag, and onActivityCreated turns the flag into
 * one of two loader ids. onCreateLoader then turns the id back into the sort direction of a
 * CursorLoader on the story view. Loaded cursors are swapped into a RatingAdapter, a tapped row
 * opens its story, and while started the fragment follows the configuration container's custom
 * names to rewrite its empty text.
 */
package com.quanovo.btchub.channelinfo;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.PreferenceListeners;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.story.StoryOpener;

public class RateStoriesStoriesListFrag extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, PreferenceListeners.HeaderRefreshListener {
    public static final String TAG = RateStoriesStoriesListFrag.class.getSimpleName();
    /**
     * Copied from the "sort_order" argument in onCreate; true selects the high-rated loader and
     * descending order.
     */
    private boolean sortHighRated;
    private TextView emptyView;

    public static RateStoriesStoriesListFrag newInstance(Bundle bundle, boolean sortHighestRated) {
        // Copying keeps the flag out of the caller's bundle. StoriesRatingTabFrag passes the same
        // arguments object to both panes, so writing into a shared bundle would leave both
        // fragments reading whichever flag was written last.
        bundle = new Bundle(bundle);
        bundle.putBoolean("sort_order", sortHighestRated);
        return create(bundle);
    }

    private static RateStoriesStoriesListFrag create(Bundle bundle) {
        RateStoriesStoriesListFrag frag = new RateStoriesStoriesListFrag();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!getArguments().containsKey("_id")) {
            throw new IllegalStateException("_ID is must");
        }
        // getBoolean returns false when the key is absent, which selects the low-rated order.
        sortHighRated = getArguments().getBoolean("sort_order");
    }

    @Override
    public void refreshHeaders() {
        emptyView.setText(getString(R.string.no_entities, ConfigurationBundlePreferenceContainer.getInstance().getCustomNames().getEntitiesName()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.frag_list_with_empty_stories, container, false);
        emptyView = (TextView) view.findViewById(android.R.id.empty);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setListAdapter(new RatingAdapter(getActivity(), null, false));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                StoryOpener.launchStory(getActivity(),
                                        new Story((Cursor) adapterView.getItemAtPosition(position)));
            }
        });
        // The sort choice travels as the loader id, and onCreateLoader derives the direction from
        // that id.
        getLoaderManager().initLoader(sortHighRated ? R.id.loader_stories_high_rated : R.id.loader_stories_low_rated, getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Only the high-rated id sorts descending. The high-rated id gives "rating_count DESC",
        // while the low-rated id, or any other id, gives "rating_count ASC".
        String sortOrder = "rating_count" + (id == R.id.loader_stories_high_rated ? " DESC" : " ASC");
        Uri uri = Story.Columns.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG;
        int channelId = args.getInt("_id");
        // Uses the same channel filter as the popular stories list: channel_id must equal the
        // "_id" argument, bound as a string.
        return new CursorLoader(getActivity(), uri, null,
                                "channel_id=?",
                                new String[]{String.valueOf(channelId)},
                                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showCursor(loader, cursor);
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter) getListAdapter()).swapCursor(cursor);
    }

    /**
     * Removes the cursor from the adapter before the loader releases it.
     */
    @Override
    public void onLoaderReset(Loader loader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    /**
     * Caches a row's icon, title and rating-count views; newView stores it as the row tag under
     * R.id.holder.
     */
    class RatingViewHolder {
        ImageView icon;
        TextView titleView, likesView;
    }

    private class RatingAdapter extends CursorAdapter {
        private RatingViewHolder holder;

        public RatingAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View root = ViewUtils.inflaterFor(context).inflate(R.layout.list_item_story_rating, parent, false);

            RatingViewHolder viewHolder = new RatingViewHolder();
            viewHolder.icon = (ImageView) root.findViewById(R.id.imageView_icon);
            viewHolder.titleView = (TextView) root.findViewById(R.id.textView_title);
            viewHolder.likesView = (TextView) root.findViewById(R.id.textView_likes);
            root.setTag(R.id.holder, viewHolder);
            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Returns the tag that newView set, since every row view passed here was created
            // there.
            this.holder = (RatingViewHolder) view.getTag(R.id.holder);

            StoryOpener.loadIcon(context, new Story(cursor), holder.icon, ImageProcessor.IconSize.Small);
            holder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
            // Shows the same rating_count column that sets the sort order, as decimal text.
            holder.likesView.setText(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("rating_count"))));
        }
    }
}
