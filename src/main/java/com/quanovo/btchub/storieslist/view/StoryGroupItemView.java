/*
 * Abstract base for one story item view: it looks up the child views by id and fills them either
 * from a Cursor row or from a Story model. Subclasses inflate their own layout into this
 * LinearLayout and call bindViews; onFinishInflate also calls it when the view is inflated from
 * XML. setStory(Cursor) reads the columns by name and passes the values to the abstract setters,
 * which each subclass implements or leaves empty. Read state switches the background and the title
 * weight, and a syncing row dims the whole item to half opacity.
 */
package com.quanovo.btchub.storieslist.view;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.utils.QueryUtils;

public abstract class StoryGroupItemView extends LinearLayout {
    protected TextView titleView;
    protected TextView descriptionView;
    protected ViewGroup rootView;
    protected ImageView highlightedSign;
    protected ImageView eventSign;
    protected ImageView subscribedIndicator;
    protected TextView likesView;
    protected TextView authorDateView;
    protected TextView commentsView;
    protected ImageView favoriteView;
    protected TextView scoreView;
    /**
     * Package-private, so the subclasses in this package set its visibility; it is null when the
     * inflated layout has no alias image.
     */
    ImageView aliasView;

    private ImageView iconView;

    private static final String TAG = StoryGroupItemView.class.getSimpleName();

    public StoryGroupItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StoryGroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StoryGroupItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Subclass constructors call bindViews as well, so the lookups may run more than once;
        // each run just reassigns the same fields.
        bindViews();
    }

    protected void bindViews() {
        ConfigurationBundlePreferenceContainer container = ConfigurationBundlePreferenceContainer.getInstance();

        // findViewById returns null for ids the inflated layout lacks; only scoreView is
        // null-checked, so every other setter a subclass uses needs its view in that layout.
        rootView = (ViewGroup) findViewById(R.id.rootView);
        iconView = (ImageView) findViewById(R.id.imageView_icon);

        scoreView = (TextView) findViewById(R.id.textView_content_score);
        likesView = (TextView) findViewById(R.id.likes_count_tv);
        titleView = (TextView) findViewById(R.id.textView_title);
        subscribedIndicator = (ImageView) findViewById(R.id.imageView_subscribed_indicator);
        highlightedSign = (ImageView) findViewById(R.id.highlighted_sign_iv);
        authorDateView = (TextView) findViewById(R.id.author_n_date_tv);
        commentsView = (TextView) findViewById(R.id.comments_count_tv);
        eventSign = (ImageView) findViewById(R.id.event_sign_iv);
        favoriteView = (ImageView) findViewById(R.id.favorite_iv);
        descriptionView = (TextView) findViewById(R.id.textView_description);
        aliasView = (ImageView) findViewById(R.id.imageView_alias);

        if (scoreView != null) {
            // The visibility is fixed from the configuration when the views are bound, not on each
            // setStory.
            scoreView.setVisibility(container.getStory().isContentScoreVisible() ? View.VISIBLE : View.GONE);
        }
    }

    public void setContentScore(int count) {
        if (scoreView != null){
            scoreView.setText(String.valueOf(count));
        }
    }

    public void setNewIndicatorVisible(int state)
    {
        // A has_read value of 0 means unread, so it gives setIsNewState(true); any other value
        // counts as read.
        setIsNewState(state == 0);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public abstract void setAuthorAndOrTime(String author, String last, long time);
    public abstract void setLikesCount(int count);
    public abstract void setShowFavorites(boolean b);
    public abstract void setIsSubscribed(int state);

    /**
     * No-op by default, for layouts without an alias image; each subclass shown overrides it.
     */
    public void setIsAlias(boolean isAlias) {}

    public abstract void setHighlightVisible(int state);
    public abstract void setCommentsCount(int count);
    public abstract void setEventVisible(int state);

    public ImageView getIconView() {
        return iconView;
    }

    public void setShortData(String name, boolean hasUnread) {
        // Only the name is applied; hasUnread is not read here.
        titleView.setText(name);
    }

    public void setIsNewState(boolean isNew) {
        if(isNew) {
            // Unread items get the unread card background and a bold title; read items get the
            // read background and a normal title.
            rootView.setBackgroundResource(R.drawable.bg_story_card_unread);
            titleView.setTypeface(null, Typeface.BOLD);
        } else {
            rootView.setBackgroundResource(R.drawable.bg_story_card_read);
            titleView.setTypeface(null, Typeface.NORMAL);
        }
    }

    public TextView getTitleTV(){
        return titleView;
    }

    public void setStory(Cursor cursor) {
        // The cursor must already be on a row; getColumnIndexOrThrow throws
        // IllegalArgumentException when a named column is missing from the query.
        setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        setAuthorAndOrTime(
                cursor.getString(cursor.getColumnIndexOrThrow("author_first_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("author_last_name")),
                cursor.getLong(cursor.getColumnIndexOrThrow("created_at"))
        );

        // In the subclasses whose setters are empty, these values are read from the cursor but
        // nothing is shown.
        setLikesCount(cursor.getInt(cursor.getColumnIndexOrThrow("rating_count")));
        setCommentsCount(cursor.getInt(cursor.getColumnIndexOrThrow("virtual_comments_amount")));

        setHighlightVisible(cursor.getInt(cursor.getColumnIndexOrThrow("is_highlighted")));
        setNewIndicatorVisible(cursor.getInt(cursor.getColumnIndexOrThrow("has_read")));

        setContentScore(cursor.getInt(cursor.getColumnIndexOrThrow("content_score")));

        // Clears the icon so that a reused view does not keep the image from the previous row.
        getIconView().setImageDrawable(null); // clear

        setSyncStatus(QueryUtils.toBoolean(cursor.getInt(cursor.getColumnIndexOrThrow("is_syncing"))));
    }

    private void setSyncStatus(boolean status) {
        // A syncing story dims the whole item to 0.5 alpha; otherwise the alpha goes back to 1,
        // and it is set only when it differs.
        if (status) {
            this.setAlpha(0.5f);
        } else {
            if (this.getAlpha() != 1) {
                if (this.getAlpha() != 1)
                    this.setAlpha(1);
            }
        }

    }

    /**
     * Sets only the title, the read state and the sync dimming; the counts, signs and author line
     * keep whatever an earlier bind left.
     */
    public void setStory(Story story){
        setTitle(story.getTitle());
        setIsNewState(!story.hasRead());
        setSyncStatus(story.isSyncing());
    }
}
