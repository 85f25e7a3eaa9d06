/*
 * Lists the stories of one channel ordered by content score, with an empty-state message that
 * names the configured entities. The channel id comes from the arguments under "_id", and onCreate
 * checks that it is there. onActivityCreated installs an empty StoriesAdapter and a click handler,
 * then starts a CursorLoader on the story view whose results are swapped into the adapter. Between
 * onStart and onStop the fragment is registered as a custom-names listener with the shared
 * configuration container, and refreshHeaders rewrites the empty text.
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

public class PopStoriesListFrag extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, PreferenceListeners.HeaderRefreshListener {
    public static final String TAG = PopStoriesListFrag.class.getSimpleName();
    /**
     * Captured in onCreateView for refreshHeaders, which is the only place in this class that sets
     * its text.
     */
    private        TextView emptyView;

    public static PopStoriesListFrag newInstance(Bundle bundle) {
        PopStoriesListFrag frag = new PopStoriesListFrag();
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration follows the started state: it is added here and removed in onStop, so the
        // singleton does not hold this fragment while it is stopped.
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
    }

    @Override
    public void refreshHeaders() {
        // Inserts the current entities name into the no_entities string, so a name such as
        // "Articles" gives that template with "Articles" filled in.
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
        setListAdapter(new StoriesAdapter(getActivity(), null, false));
        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                StoryOpener.launchStory(getActivity(),
                                        new Story((Cursor) adapterView.getItemAtPosition(position)));
            }
        });
        // The arguments passed here are what onCreateLoader reads the channel id from.
        getLoaderManager().initLoader(R.id.loader_top_stories, getArguments(), this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case R.id.loader_top_stories:
                Uri uri = Story.Columns.URI_VIEW_STORY_WITH_ALIAS_AND_FEATURED_IMG;
                int channelId = args.getInt("_id");
                // Keeps only rows whose channel_id equals the id, bound as a string argument. Rows
                // with equal content_score fall back to read_count, highest first.
                return new CursorLoader(getActivity(), uri, null,
                                        "channel_id=?", new String[]{String.valueOf(channelId)},
                                        "content_score DESC,read_count DESC");

            default:
                throw new IllegalArgumentException("Unknown loader id");
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        showCursor(loader, cursor);
    }

    public void showCursor(Loader<Cursor> loader, Cursor cursor) {
        ((CursorAdapter) getListAdapter()).swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        ((CursorAdapter) getListAdapter()).swapCursor(null);
    }

    /**
     * Caches the row's child views so bindView does not repeat findViewById on every bind.
     */
    class StoryViewHolder {
        ImageView icon;
        TextView  titleView, scoreView;
    }

    private class StoriesAdapter extends CursorAdapter {
        private StoryViewHolder holder;

        public StoriesAdapter(Context context, Cursor cursor, boolean autoRequery) {
            super(context, cursor, autoRequery);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View root = ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_line_light, parent, false);

            StoryViewHolder viewHolder = new StoryViewHolder();
            viewHolder.icon = (ImageView) root.findViewById(R.id.imageView_icon);
            viewHolder.titleView = (TextView) root.findViewById(R.id.textView_title);
            viewHolder.scoreView = (TextView) root.findViewById(R.id.textView_content_score);

            //score
            boolean showScore = ConfigurationBundlePreferenceContainer.getInstance().getStory().isContentScoreVisible();
            // The score setting is read once per inflated row, so rows already created keep the
            // visibility they had when made. bindView fills the score text even when the label is
            // hidden.
            viewHolder.scoreView.setVisibility(showScore ? View.VISIBLE : View.GONE);

            // Stored under the R.id.holder key, which bindView uses to retrieve it.
            root.setTag(R.id.holder, viewHolder);
            return root;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Every view passed here was made by newView, so the tag is a StoryViewHolder.
            this.holder = (StoryViewHolder) view.getTag(R.id.holder);

            // The Story is built from the cursor's current row and used only to pick and load the
            // icon.
            StoryOpener.loadIcon(context, new Story(cursor), holder.icon, ImageProcessor.IconSize.Small);
            holder.titleView.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

            // content_score is read as an int and shown as decimal text, so 42 is displayed as
            // "42".
            holder.scoreView.setText(String.valueOf(cursor.getInt(cursor.getColumnIndexOrThrow("content_score"))));
        }
    }
}
