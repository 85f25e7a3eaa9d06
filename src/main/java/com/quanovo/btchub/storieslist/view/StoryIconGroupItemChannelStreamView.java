/*
 * Channel-stream variant of the story item: of the data setStory(Cursor) reads, only the title,
 * read state, content score, icon reset and sync dimming reach the screen. Every abstract setter
 * here is empty, and setIsAlias toggles the alias image.
 */
package com.quanovo.btchub.storieslist.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Icon group item for the channel stream.
 */
public class StoryIconGroupItemChannelStreamView extends StoryGroupItemView {

    static final String TAG = StoryIconGroupItemChannelStreamView.class.getSimpleName();

    public StoryIconGroupItemChannelStreamView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attachToRoot set to true, the layout's children become children of this view, so
        // the bindViews call that follows can find them by id.
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_icon_channel_stream, this, true);
        bindViews();
    }

    public StoryIconGroupItemChannelStreamView(Context context) {
        super(context);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_icon_channel_stream, this, true);
        bindViews();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
    }

    public void setEventVisible(int state) {

    }

    public void setLikesCount(int count) {

    }

    public void setShowFavorites(boolean b) {

    }

    public void setIsSubscribed(int state) {

    }

    @Override
    public void setHighlightVisible(int state) {

    }

    @Override
    public void setCommentsCount(int count) {

    }

    @Override
    public void setAuthorAndOrTime(String author, String last, long time) {

    }
    @Override
    public void setIsAlias(boolean isAlias) {
        // Needs the alias image in the channel-stream layout; otherwise aliasView is null here.
        aliasView.setVisibility(isAlias?VISIBLE:GONE);
    }
}
