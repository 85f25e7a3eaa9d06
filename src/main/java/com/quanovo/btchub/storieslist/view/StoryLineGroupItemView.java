/*
 * Line variant of the story item: likes and comments are always shown, faded when zero, and the
 * author line combines both names with a relative day. It also shows the favorite, subscribed,
 * highlight and alias markers; setEventVisible is empty.
 */
package com.quanovo.btchub.storieslist.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.ui.ViewUtils;

/**
 * Line group item for a story.
 */
public class StoryLineGroupItemView extends StoryGroupItemView {

    public final static String TAG = StoryLineGroupItemView.class.getSimpleName();

    public StoryLineGroupItemView(Context context) {
        super(context);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_line, this, true);
        bindViews();
    }

    public StoryLineGroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewUtils.inflaterFor(context).inflate(R.layout.group_item_story_line, this, true);
        bindViews();
    }

    @Override
    protected void bindViews() {
        super.bindViews();
    }

    public void setEventVisible(int state) {

    }

    public void setLikesCount(int count) {
        // Zero or a negative count still shows "0" at 0.3 alpha instead of hiding it; for example,
        // -2 displays as a faded "0".
        if (count > 0){
            likesView.setText(String.valueOf(count));
            likesView.setAlpha(1.0f);
        } else {
            likesView.setText("0");
            likesView.setAlpha(0.3f);
        }
    }

    public void setCommentsCount(int count){
        if (count > 0){
            commentsView.setText(String.valueOf(count));
            commentsView.setAlpha(1.0f);
        } else {
            commentsView.setText("0");
            commentsView.setAlpha(0.3f);
        }
    }

    /**
     * setStory(Cursor) passes the author's last name as the second argument and created_at as the
     * third, so the string resource receives the first name, the last name and the day text built
     * by DateTextFormatter.formatRelativeDay.
     */
    public void setAuthorAndOrTime(String author, String time, long throbberStartTimestamp) {
        authorDateView.setText( getContext().getResources().getString(R.string.by_author__date, author, time, DateTextFormatter.formatRelativeDay(throbberStartTimestamp)));
    }

    public void setTitle(String title){
        super.setTitle(title);
    }

    public void setShowFavorites(boolean b){
        favoriteView.setVisibility(b?View.VISIBLE:View.GONE);
    }

    public void setIsSubscribed(int state) {
        subscribedIndicator.setVisibility(state!=0?View.VISIBLE:View.GONE);
    }

    @Override
    public void setHighlightVisible(int state) {
        highlightedSign.setVisibility(state!=0?View.VISIBLE:View.GONE);
    }

    @Override
    public void setIsAlias(boolean isAlias) {
        aliasView.setVisibility(isAlias?VISIBLE:GONE);
    }
}
