package com.quanovo.btchub.channels;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.quanovo.btchub.channels.views.ChannelGalleryView;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.GeneralPreferences;
import com.quanovo.btchub.common.utils.SortUtils;
import com.quanovo.btchub.storieslist.StoriesStreamGroupAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Adapter for the ChannelsStoriesStreamsFragment, for each channel's gallery of stories
 */
public class ChannelsAdapter extends BaseAdapter implements ChannelGalleryView.VisibilityListener {

    private static String TAG = ChannelsAdapter.class.getSimpleName();

    protected List<Channel> channels;
    private HashMap<Integer, Integer> selectedPositions;
    private Context mContext;
    private AdapterView.OnItemSelectedListener onItemSelectedListener;
    private AdapterView.OnItemClickListener onItemClickListener;
    private View.OnClickListener onClickListener;
    private SparseArray<StoriesStreamGroupAdapter> channelAdapters;
    public static final HashMap<Integer, Integer> channelSortPositions = new HashMap<Integer, Integer>();
    public static final HashMap<Integer, String> channelSortItems = new HashMap<Integer, String>();

    private SparseArray<List<Story>> storiesByChannel;

    private HashMap<Integer, Boolean> channelVisibility;

    public static void populateSortSettings(List<Channel> channels)
    {
        for(Channel channel : channels)
        {
            channelSortPositions.put(channel.getId(), channel.getStoriesSortingType());
            channelSortItems.put(channel.getId(), SortUtils.getSortOrderClause(channel.getStoriesSortingType()));
        }
    }

    public ChannelsAdapter(Context context, AdapterView.OnItemSelectedListener onItemSelectedListener,
                           AdapterView.OnItemClickListener onItemClickListener, View.OnClickListener onClickListener) {
        selectedPositions = new HashMap<Integer, Integer>();
        channelVisibility = new HashMap<Integer, Boolean>();
        channels = new ArrayList<Channel>();
        mContext = context;
        this.onItemSelectedListener = onItemSelectedListener;
        this.onItemClickListener = onItemClickListener;
        this.onClickListener = onClickListener;
        channelAdapters = new SparseArray<StoriesStreamGroupAdapter>();
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    public Channel getChannelAt(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return channels.get(position).getId();
    }

    @Override
    public Object getItem(int position) {
        return getChannelAt(position);
    }

    public void setChannels(List<Channel> channels) {
        this.channels = channels;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ChannelGalleryView channelGalleryView = (ChannelGalleryView) convertView;

        StoriesStreamGroupAdapter channelsGroupAdapter;

        final Channel channel = getChannelAt(position);

        if (channelGalleryView == null) {
            channelGalleryView = new ChannelGalleryView(mContext, channel, onItemSelectedListener,
                    onItemClickListener, onClickListener, -1, this);
            List<Story> stories = getStoriesForChannel(channel.getId());
            channelsGroupAdapter = new StoriesStreamGroupAdapter(mContext, channel.getId(), channel.getName(), stories, StoriesStreamGroupAdapter.StoryViewMode.ICON);
            channelGalleryView.getChannelsGalleryView().setAdapter(channelsGroupAdapter);

        } else {
            selectedPositions.put(channelGalleryView.getChannel().getId(),
                    channelGalleryView.getChannelsGalleryView().getSelectedItemPosition());

            channelSortPositions.put(channelGalleryView.getChannel().getId(), channelGalleryView.getSortSpinnerPosition());
            channelSortItems.put(channelGalleryView.getChannel().getId(), channelGalleryView.getSortSpinnerItem());

            channelGalleryView.setChannel(channel);

            Integer selectedPosition = selectedPositions.get(channel.getId());
            if (selectedPosition != null) {
                channelGalleryView.getChannelsGalleryView().setSelection(selectedPosition);
            } else {
                channelGalleryView.getChannelsGalleryView().setSelection(0);
            }

            channelsGroupAdapter = (StoriesStreamGroupAdapter) channelGalleryView.getChannelsGalleryView()
                    .getAdapter();

            channelsGroupAdapter.setStoriesWithoutNotify(getStoriesForChannel(channel.getId()));
            channelsGroupAdapter.setGroupId(channel.getId());
            channelsGroupAdapter.setViewMode(StoriesStreamGroupAdapter.StoryViewMode.ICON);
            channelsGroupAdapter.notifyDataSetChanged();
        }

        Integer sortPosition = channelSortPositions.get(channel.getId());
        if(sortPosition != null) {
            channelGalleryView.setSortSpinnerPosition(sortPosition);
        } else {
            channelGalleryView.setSortSpinnerPosition(0);
        }

        channelAdapters.put(channel.getId(), channelsGroupAdapter);

        Boolean visibility = channelVisibility.get(channel.getId());

        if(visibility == null || visibility == true) {
            channelGalleryView.setToolsVisible(true);
        } else {
            channelGalleryView.setToolsVisible(visibility);
        }

        new AsyncTask<Object, Void, Object>() {
            private ChannelGalleryView galleryView;
            private boolean cancelled = false;

            @Override
            protected void onCancelled() {
                cancelled = true;
                galleryView = null;
            }

            @Override
            protected Object doInBackground(Object... params) {
                galleryView = (ChannelGalleryView) params[0];
                boolean subscribedOnly = GeneralPreferences.isShowSubscribedOnly();
                subscribedOnly = subscribedOnly && ((Boolean) params[1] == false);
                return HubDataAccess.getInstance().getChannelCounts(channel.getId(), subscribedOnly, false);
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);

                if(!cancelled) {
                    int[] counts = (int[]) o;
                    if (counts[0] > 0) {
                        galleryView.setUnread(counts[0]);
                    } else {
                        galleryView.setUnread(-1);
                    }
                }
                galleryView = null;
            }

        }.execute(channelGalleryView, channel.isSubscribed());

        // let the view apply the current tint and headers
        channelGalleryView.onTintChanged();
        channelGalleryView.refreshHeaders();
        return channelGalleryView;
    }

    public List<Story> getStoriesForChannel(int id) {

        List<Story> stories = null;
        if (getStoriesCount() != 0) {

            // make sure channel has stories
            if(storiesByChannel.get(id).size() != 0){
                stories = storiesByChannel.get(id);
            }
        }

        return stories;

    }

    public int getStoriesCount() {
        return (storiesByChannel == null) ? 0 : storiesByChannel.size();
    }

    public void setStoriesByChannel(SparseArray<List<Story>> storiesByChannel) {
        this.storiesByChannel = storiesByChannel;
    }

    public StoriesStreamGroupAdapter getChannelAdapter(int id) {
        return channelAdapters.get(id);
    }

    @Override
    public void onVisibilityChanged(int channelId, boolean visible) {
        channelVisibility.put(channelId, visible);
    }
}
