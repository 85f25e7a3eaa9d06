/*
 * Shows each channel as a list row together with its stories, fed by a
 * ChannelsStoriesStreamAsyncTaskLoader whose StreamResult holds the channels and a map of stories
 * keyed by channel id. The loader is created in onCreateLoader and started in onActivityCreated.
 * It is restarted on every onResume and whenever the show-subscribed-only preference changes.
 * Between onResume and onPause, a ContentObserver tells the loader its content changed when
 * stories or channel views change. Per-channel sort spinners re-query that channel's stories and
 * patch both the loader result and the adapter, so taps index the same order that is displayed.
 * Taps on a story go to the host activity as a StoryClickListener. Tint and custom-name listeners,
 * registered in onStart and removed in onStop, trigger redraws.
 */
package com.quanovo.btchub.channels;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.channels.views.ChannelViewAbstractLinearLayout;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.loaders.ChannelsStoriesStreamAsyncTaskLoader;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.ShowSubscribedOnlyListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.common.utils.SortUtils;
import com.crashlytics.android.Crashlytics;

import java.util.HashMap;
import java.util.List;

public class ChannelsStoriesStreamsFragment extends ChannelsAbstractFragment implements LoaderManager.LoaderCallbacks, HeaderRefreshListener, TintChangeListener
{
    private static final String TAG = ChannelsStoriesStreamsFragment.class.getSimpleName();

    private ListView listView;
    private Context context;

    // loaders
    protected ChannelsStoriesStreamAsyncTaskLoader storiesLoader;
    /**
     * Holds this fragment so the preference Runnable in onCreate can pass it to restartLoader;
     * inside that anonymous class, this would refer to the Runnable.
     */
    private LoaderManager.LoaderCallbacks<ChannelsStoriesStreamAsyncTaskLoader.StreamResult> loaderCallbacks;

    protected View rootView;

    private Bundle mArgs;

    private TextView emptyView;

    private ShowSubscribedOnlyListener prefChangeListener;
    private ChannelsAdapter adapter;

    // click listener for when a story is tapped
    protected StoryClickListener storyListener = null;

    // custom on item selected listener for spinner
    protected AdapterView.OnItemSelectedListener onItemSelectedListener;
    protected AdapterView.OnItemClickListener onItemClickListener;
    protected View.OnClickListener onClickListener;

    // bag of channel id's that can be chosen for changes, but the first time their spinner
    // is initialized and set to the current item we don't want to do any additional refreshing
    private HashMap<Integer, Boolean> pendingSelections = new HashMap<Integer, Boolean>();

    /**
     * Static, so one value is shared by every instance of this fragment. onStart scrolls to it
     * when the list is long enough.
     */
    protected static int initialPosition;
    /**
     * Set in onSaveInstanceState and scrolled to on the next onResume unless it is -1. Before any
     * save it holds 0.
     */
    private int savedFirstVisible;
    protected ContentObserver contentObserver;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The adapter created at the end of this method uses this activity context.
        context = getActivity();
        loaderCallbacks = this;

        mArgs = getArguments();

        setHasOptionsMenu(true);

        // custom item selected listener for spinner
        onItemSelectedListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Channel channel = ChannelsStoriesStreamsFragment.getChannelForView(view);
                if(channel != null)
                {
                    // check pendingSelection
                    if(pendingSelections.get(channel.getId()) != null && pendingSelections.get(channel.getId()))
                    {
                        // Stores both the clause and the raw position in ChannelsAdapter's static
                        // maps, keyed by channel id.
                        String sortOrder = SortUtils.getSortOrderClause(position);
                        ChannelsAdapter.channelSortItems.put(channel.getId(), sortOrder);
                        ChannelsAdapter.channelSortPositions.put(channel.getId(), position);
                        List<Story> stories = HubDataAccess.getInstance().getStories(channel, sortOrder, GeneralPreferences.isShowSubscribedOnly());
                        // Updating the loader result keeps onItemClick consistent. It picks a
                        // story by its list position from this map, so a stale order would open
                        // the wrong story.
                        storiesLoader.getResult().getStoriesByChannelId().put(channel.getId(), stories);
                        setStoriesForChannel(channel.getId(), stories);

                        // Persists the chosen spinner position as this channel's sorting type.
                        HubDataAccess.getInstance().setChannelSortingType(channel.getId(), position);
                    }
                    // add to pending selection
                    else
                    {
                        pendingSelections.put(channel.getId(), true);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        };

        // called when a story is selected
        onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag carries the channel id. The tapped position then indexes that
                // channel's story list in the latest loader result.
                Integer channelId = (Integer) view.getTag();
                if(storyListener != null && storiesLoader != null && channelId != null) {
                    List<Story> storiesList = storiesLoader.getResult().getStoriesByChannelId().get(channelId);
                    if (storiesList != null) {
                        Story s = storiesList.get(position);
                        storyListener.onStorySelected(s);
                    }
                }
            }
        };

        // opens the channel info screen for the tapped channel
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Channel channel = ChannelsStoriesStreamsFragment.getChannelForView(v);
                ChannelActions.launchChannelInfo(context, channel.getId(), channel.getName());
            }
        };

        // Must run after the three listeners are assigned, because createAdapter passes their
        // current values; creating the adapter earlier would hand it nulls.
        adapter = createAdapter();

        // A change to the show-subscribed-only preference reloads the whole stream with the
        // fragment's arguments.
        prefChangeListener = new ShowSubscribedOnlyListener(new Runnable() {
            @Override
            public void run() {
                getLoaderManager().restartLoader(R.id.loader_stories_stream, getArguments(), loaderCallbacks);
            }
        });
    }

    @Override
    public void onLoadFinished(Loader loader, Object o) {
        // LoaderCallbacks is implemented raw, so the result arrives as Object and is cast to the
        // StreamResult this fragment's loader produces.
        applyLoadResult(loader, (ChannelsStoriesStreamAsyncTaskLoader.StreamResult) o);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads on every resume. StoriesObserver.onChange calls onContentChanged on the
        // storiesLoader field, not on the loader passed to its constructor.
        getLoaderManager().restartLoader(R.id.loader_stories_stream, getArguments(), this);

        // Content observer setup for updating the stream when new stories come in
        contentObserver = new StoriesObserver(new Handler(), storiesLoader);
        // Both registrations pass notifyForDescendants true, so changes to any URI under the
        // stories URI or the channels-with-tab-ids view trigger onChange.
        getActivity().getContentResolver().registerContentObserver(Story.Columns.URI, true, contentObserver);
        getActivity().getContentResolver().registerContentObserver(Channel.Columns.URI_VIEW_CHANNELS_WITH_TAB_IDS, true, contentObserver);

        if(savedFirstVisible != -1) {
            scrollToPosition(savedFirstVisible);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // A new observer is created on each onResume and the current one is unregistered here, so
        // each registration is paired with one removal.
        getActivity().getContentResolver().unregisterContentObserver(contentObserver);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().initLoader(R.id.loader_stories_stream, null, this);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Throws ClassCastException if the hosting activity does not implement StoryClickListener.
        storyListener = (StoryClickListener)getActivity();
    }

    @Override
    public void onTintChanged()
    {
        adapter.notifyDataSetChanged();
    }

    @Override
    public void refreshHeaders() {

        ConfigurationBundlePreferenceContainer.CustomNames customNames = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();

        // The empty-list message uses the configurable display name for channels.
        emptyView.setText(getString(R.string.no_entities, customNames.getChannels()));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        scrollToPosition(initialPosition);

        BasePreferences.getInstance().getSharedPreferences().registerOnSharedPreferenceChangeListener(prefChangeListener);

        ConfigurationBundlePreferenceContainer.getInstance().addTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().addCustomNamesListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();

        BasePreferences.getInstance().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(prefChangeListener);

        ConfigurationBundlePreferenceContainer.getInstance().removeTintListener(this);
        ConfigurationBundlePreferenceContainer.getInstance().removeCustomNamesListener(this);

    }

    /**
     * Walks from v up the parent chain and returns the Channel of the first
     * ChannelViewAbstractLinearLayout found. It returns null when v is null or no such ancestor
     * exists. It also returns null when getChannel throws; the exception is logged to Crashlytics
     * and printed.
     */
    public static Channel getChannelForView(View v)
    {
        Channel channel = null;
        if(v != null)
        {
            View current = v;
            do {
                if(current instanceof ChannelViewAbstractLinearLayout)
                {
                    try {
                        channel = ((ChannelViewAbstractLinearLayout) current).getChannel();
                    }
                    catch (Exception ex){
                        Crashlytics.logException(ex);
                        ex.printStackTrace();
                    }
                    break;
                }
                current = (View)current.getParent();
            } while(current != null);
        }
        return channel;
    }

    /**
     * Handles only loader_stories_stream and returns null for any other id. The new loader is kept
     * in storiesLoader so the listeners and the observer can reach it and its result.
     */
    @Override
    public Loader<ChannelsStoriesStreamAsyncTaskLoader.StreamResult> onCreateLoader(int id, Bundle args)
    {
        Loader loader = null;

        if(id == R.id.loader_stories_stream)
        {
            storiesLoader = new ChannelsStoriesStreamAsyncTaskLoader(this);
            loader = storiesLoader;
        }
        return loader;
    }

    /**
     * Replaces the adapter's channels and per-channel stories, then scrolls to the row for the
     * channel_id argument. Bundle.getInt returns 0 for a missing key, so when no channel is given
     * the scroll is skipped.
     */
    public void applyLoadResult(Loader<ChannelsStoriesStreamAsyncTaskLoader.StreamResult> loader, ChannelsStoriesStreamAsyncTaskLoader.StreamResult data) {

        adapter.setChannels(data.getChannels());
        adapter.setStoriesByChannel(data.getStoriesByChannelId());
        adapter.notifyDataSetChanged();

        int id = mArgs.getInt("channel_id");

        if (id != 0 && adapter.getCount() > 0) {
            for (int i = 0; i < adapter.getCount(); i++) {

                // Compares the channel id against each row's item id. For example, with channel_id
                // 12 found at row 3, the list scrolls to row 3.
                if (id == adapter.getItemId(i)) {
                    scrollToPosition(i);
                }

            }

        }

    }

    @Override
    public void onLoaderReset(Loader loader)
    {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.frag_channels_storiesstream, container, false);

        listView = (ListView)rootView.findViewById(R.id.listview_channels_container);
        emptyView = (TextView)rootView.findViewById(R.id.textView_empty);

        // The empty view replaces the list whenever the adapter has no rows.
        listView.setEmptyView(emptyView);
        listView.setAdapter(adapter);

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_channels_fragment, menu);
    }

    private ChannelsAdapter createAdapter()
    {
        return new ChannelsAdapter(context, onItemSelectedListener, onItemClickListener, onClickListener);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Records the first visible row so the next onResume can scroll back to it.
        savedFirstVisible = listView.getFirstVisiblePosition();
    }

    /**
     * Scrolls only when position is below the adapter's row count. For example, with 5 rows a
     * request for position 5 is ignored.
     */
    protected void scrollToPosition(int position) {
        if(listView.getAdapter().getCount() > position) {
            listView.setSelection(position);
        }
    }

    protected void setStoriesForChannel(int id, List<Story> stories)
    {
        // Updates only the sub-adapter of channel id, leaving the other channels' rows untouched.
        adapter.getChannelAdapter(id).setStories(stories);
    }

    /**
     * Its Handler is constructed in onResume on the main thread, so onChange runs on the main
     * thread.
     */
    class StoriesObserver extends ContentObserver {

        private final String TAG = StoriesObserver.class.getSimpleName();
        ChannelsStoriesStreamAsyncTaskLoader loader;

        public StoriesObserver(Handler handler, ChannelsStoriesStreamAsyncTaskLoader loader) {
            super(handler);
            this.loader = loader;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Returning true also delivers notifications that the observer itself triggers.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // onContentChanged makes the loader reload, which delivers a fresh result through
            // onLoadFinished.
            storiesLoader.onContentChanged();
        }
    }

}
