/*
 * Smallest variant of the story item: only the title, read state, content score, icon reset, sync
 * dimming and alias image take effect, because every other setter is empty. Both constructors
 * inflate the small-icon layout into this view before binding.
 */
package com.quanovo.btchub.storieslist.view;

import android.content.Context;
import android.util.AttributeSet;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Small icon group item for a story.
 */
public class StorySmallIconGroupItemView extends StoryGroupItemView {

    static final String TAG = StorySmallIconGroupItemView.class.getSimpleName();

    public StorySmallIconGroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_small_icon, this, true);
        // Calls the base bindViews directly; this class does not override it, so the effect is the
        // same as calling bindViews.
        super.bindViews();
    }

    public void setEventVisible(int state) {}

    public void setLikesCount(int count) {}

    public void setShowFavorites(boolean b){}

    public void setIsSubscribed(int state) {}

    @Override
    public void setHighlightVisible(int state) {}

    @Override
    public void setCommentsCount(int count) {}

    @Override
    public void setAuthorAndOrTime(String author, String time, long throbberStartTimestamp) {}

    public StorySmallIconGroupItemView(Context context) {
        super(context);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_small_icon, this, true);
        super.bindViews();
    }
    @Override
    public void setIsAlias(boolean isAlias) {
        // Needs the alias image in the small-icon layout; otherwise aliasView is null here.
        aliasView.setVisibility(isAlias?VISIBLE:GONE);
    }
}
