/*
 * Icon variant of the story item: it shows the likes count, favorite and subscribed markers,
 * highlight sign, author name and alias image from its own layout. Event and comment setters are
 * empty, so those values are dropped.
 */
package com.quanovo.btchub.storieslist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Icon group item for a story.
 */
public class StoryIconGroupItemView extends StoryGroupItemView {

    static final String TAG = StoryIconGroupItemView.class.getSimpleName();

    public StoryIconGroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_icon, this, true);
        bindViews();
    }

    public StoryIconGroupItemView(Context context) {
        super(context);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_icon, this, true);
        bindViews();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
    }

    public void setEventVisible(int state) {

    }

    public void setLikesCount(int count) {
        // Positive counts are shown as text; zero or a negative count makes the view INVISIBLE,
        // which hides it but keeps its space in the layout.
        if (count > 0){
            likesView.setText(String.valueOf(count));
            likesView.setVisibility(View.VISIBLE);
        } else{
            likesView.setVisibility(View.INVISIBLE);
        }

    }

    public void setShowFavorites(boolean b) {
        favoriteView.setVisibility(b?View.VISIBLE:View.GONE);
    }

    public void setIsSubscribed(int state) {
        // Any nonzero state shows the indicator, and 0 removes it from the layout with GONE.
        subscribedIndicator.setVisibility(state!=0?View.VISIBLE:View.GONE);
    }

    @Override
    public void setHighlightVisible(int state) {
        highlightedSign.setVisibility(state!=0?View.VISIBLE:View.GONE);
    }

    @Override
    public void setCommentsCount(int count) {

    }

    @Override
    public void setAuthorAndOrTime(String author, String last, long time) {
        // Shows only the first and last name, separated by a space; the time is ignored, and a
        // null name prints as the text "null".
        authorDateView.setText(String.format("%s %s", author, last));
    }
    @Override
    public void setIsAlias(boolean isAlias) {
        aliasView.setVisibility(isAlias?VISIBLE:GONE);
    }
}
