/*
 * A Loader that reads the channels for one tab and then their stories grouped by channel id, on a
 * background thread. It decides between all channels and subscribed channels from the fragment's
 * arguments and a preference. The last result is cached in a volatile field so it can be delivered
 * again and read through getResult. Loader lifecycle: start delivers the cache and reloads when
 * the content changed or nothing is cached, stop cancels, and reset drops the cache.
 */
package com.quanovo.btchub.common.loaders;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.AsyncTaskLoader;
import android.util.SparseArray;

import com.quanovo.btchub.channels.ChannelsAdapter;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.GeneralPreferences;

import java.util.ArrayList;
import java.util.List;

public class ChannelsStoriesStreamAsyncTaskLoader extends AsyncTaskLoader<ChannelsStoriesStreamAsyncTaskLoader.StreamResult> {

    private final Fragment fragment;
    private volatile StreamResult result;

    /**
     * The fragment must already be attached, because its activity becomes the loader's context;
     * its arguments are read again on every load.
     */
    public ChannelsStoriesStreamAsyncTaskLoader(Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    public StreamResult loadInBackground() {
        return loadStreamData();
    }

    public StreamResult loadStreamData() {
        StreamResult result = new StreamResult();
        Bundle args = fragment.getArguments();
        boolean is_subscribed = false;
        if(args != null) {
            // The subscription flag is stored as an int, where any nonzero value means subscribed
            // and a missing value means not subscribed.
            is_subscribed = args.getInt("user_is_subscribed", 0) != 0;
        }
        // Only subscribed channels are loaded when the preference is on and the user is not
        // subscribed; for example, preference on with user_is_subscribed=1 gives all channels for
        // the tab.
        boolean show_subscribed_only = (GeneralPreferences.isShowSubscribedOnly() && !is_subscribed);
        // Tab 0 is used when there are no arguments.
        int tabId = args != null ? args.getInt("tab_id") : 0;
        if (show_subscribed_only) {
            result.channels = HubDataAccess.getInstance().getSubscribedChannels(tabId, null);
        } else {
            result.channels = HubDataAccess.getInstance().getChannelsForTab(tabId, null);
        }
        // This runs before the stories query, which is passed ChannelsAdapter.channelSortItems.
        ChannelsAdapter.populateSortSettings(result.channels);
        SparseArray<List<Story>> storiesByChannelsRaw =
                HubDataAccess.getInstance().getStoriesByChannel(result.channels, ChannelsAdapter.channelSortItems, show_subscribed_only);
        // Entries are copied into the result's own SparseArray, keyed by channel id.
        for (int i = 0; i < storiesByChannelsRaw.size(); i++) {
            result.storiesByChannelId.put(storiesByChannelsRaw.keyAt(i), storiesByChannelsRaw.valueAt(i));
        }
        // Written on the background thread; volatile makes the new value visible to the UI thread
        // in onStartLoading and getResult.
        this.result = result;
        return result;
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once, and a new load is forced only when the content
        // changed or nothing is cached yet.
        if(result != null) {
            deliverResult(result);
        }

        if(takeContentChanged() || result == null) {
            forceLoad();
        }
    }

    @Override protected void onStopLoading() {
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();
        onStopLoading();
        // Clearing the cache makes the next start run a full load.
        result = null;
    }

    public StreamResult getResult() {
        return result;
    }

    public static class StreamResult {

        /**
         * Both fields start empty, so a result never exposes null collections.
         */
        private List<Channel> channels = new ArrayList<>();
        private final SparseArray<List<Story>> storiesByChannelId = new SparseArray<>();

        public List<Channel> getChannels() {
            return channels;
        }

        public SparseArray<List<Story>> getStoriesByChannelId() {
            return storiesByChannelId;
        }
    }
}
