/*
 * Adapts a list of Story objects for one group id, drawn as small icons or lines. getView ignores
 * convertView and takes a view from ThumbnailCache under the group and story id, replacing it when
 * its class belongs to the other mode, then stores it back and binds the story. setStories
 * notifies observers; setStoriesWithoutNotify and setViewMode don't, so callers must refresh the
 * list themselves.
 */
package com.quanovo.btchub.storieslist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.utils.ImageProcessor;
import com.quanovo.btchub.common.utils.ThumbnailCache;
import com.quanovo.btchub.storieslist.view.StoryGroupItemView;
import com.quanovo.btchub.storieslist.view.StoryLineGroupItemView;
import com.quanovo.btchub.storieslist.view.StorySmallIconGroupItemView;
import com.quanovo.btchub.story.StoryOpener;

import java.util.ArrayList;
import java.util.List;

public class StoriesStreamGroupAdapter extends BaseAdapter {
    private static String TAG = StoriesStreamGroupAdapter.class.getSimpleName();

    public static enum StoryViewMode {
        ICON, LINE;
    }

    private int groupId;
    private Context context;

    private List<Story> stories;
    public StoryViewMode viewMode;

    @Override
    public Object getItem(int position) {
        return getStory(position);
    }

    public StoriesStreamGroupAdapter(Context aContext, int groupId, String groupTitle, List<Story> aStories, StoryViewMode viewMode) {
        context = aContext;

        // A null list becomes an empty one, so getCount returns 0 instead of failing.
        if (aStories != null)
            stories = aStories;
        else
            stories = new ArrayList<Story>();

        // A null mode falls back to ICON.
        if (viewMode == null) {
            setViewMode(StoryViewMode.ICON);
        } else {
            setViewMode(viewMode);
        }

        this.groupId = groupId;
    }

    public int getCount() {
        return stories.size();
    }

    public Story getStory(int position) {
        return stories.get(position);
    }

    /**
     * Ids are positions, so they change whenever the list order changes.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        StoryGroupItemView vh = null;
        Story s = stories.get(position);

        vh = ThumbnailCache.getInstance().get(groupId, s.getId());

        switch (viewMode) {
            case ICON:
                // A cached view of the other mode's class is replaced, so a mode switch rebuilds
                // views lazily per story.
                if (vh == null || vh instanceof StoryLineGroupItemView) {
                    vh = new StorySmallIconGroupItemView(context);
                }
                break;
            case LINE:
                if (vh == null || vh instanceof StorySmallIconGroupItemView) {
                    vh = new StoryLineGroupItemView(context);
                }
                break;
        }

        ThumbnailCache.getInstance().put(groupId, s.getId(), vh);

        vh.setStory(s);
        // Clearing first keeps the previous image off the view before StoryOpener.loadIcon sets
        // the new one.
        vh.getIconView().setImageDrawable(null);
        StoryOpener.loadIcon(context,
            s,
            vh.getIconView(),
            ImageProcessor.IconSize.Medium);

        vh.setTag(Integer.valueOf(groupId));
        // The group id is compared with the story's channel id, so a story from another channel is
        // drawn as an alias.
        vh.setIsAlias(s.getChannelId() != groupId);

        return vh;
    }

    public void setStories(List<Story> aStories) {
        if (aStories != null)
            stories = aStories;
        else
            stories = new ArrayList<Story>();
        notifyDataSetChanged();
    }

    public void setViewMode(StoryViewMode viewMode) {
        this.viewMode = viewMode;
    }

    public void setStoriesWithoutNotify(List<Story> aStories) {
        if (aStories != null)
            stories = aStories;
        else
            stories = new ArrayList<Story>();
    }

    public void setGroupId(int id) {
        this.groupId = id;
    }
}
