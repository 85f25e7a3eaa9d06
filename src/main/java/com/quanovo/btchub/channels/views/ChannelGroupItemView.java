/*
 * Fills an inflated row of the channel list with its title, subscribed sign, unread badge and a
 * line of counts. The feature icon is left to the caller through getFeaturedIconView.
 */
package com.quanovo.btchub.channels.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;

/**
 * One channel row of the channel list: icon, name, subscribed sign, unread count and the
 * stories/files/comments counts.
 */
public class ChannelGroupItemView extends LinearLayout {

    private TextView titleView;
    private TextView countsView;
    private TextView unreadView;
    private ImageView iconView;
    private ImageView subscribedView;

    public ChannelGroupItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        titleView = (TextView) findViewById(R.id.textView_title);
        countsView = (TextView) findViewById(R.id.stories_files_comments_tv);
        unreadView = (TextView) findViewById(R.id.new_stories_count_tv);
        iconView = (ImageView) findViewById(R.id.imageView_feature);
        subscribedView = (ImageView) findViewById(R.id.imageView_subscribed_indicator);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setIsSubscribed(boolean subscribed) {
        subscribedView.setVisibility(subscribed ? View.VISIBLE : View.GONE);
    }

    public ImageView getFeaturedIconView() {
        return iconView;
    }

    /**
     * counts as from HubDataAccess.getChannelCounts: unread, stories, comments, files.
     */
    public void setData(int[] counts) {
        // A count of zero or less hides the badge.
        if (counts[0] > 0) {
            unreadView.setText(String.valueOf(counts[0]));
            unreadView.setVisibility(View.VISIBLE);
        } else {
            unreadView.setVisibility(View.GONE);
        }
        ConfigurationBundlePreferenceContainer.CustomNames names = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
        // The stories label uses the configured custom name when there is one, and the stories
        // string otherwise.
        String stories = names != null && names.getStories() != null ? names.getStories() : getContext().getString(R.string.stories);
        // counts needs at least four entries, and the line is ordered stories, files, comments;
        // {2, 10, 4, 3} reads as 10 stories, 3 files and 4 comments, with a badge of 2.
        countsView.setText(getContext().getString(R.string.channel_counts, counts[1], stories, counts[3],
                getContext().getString(R.string.files), counts[2], getContext().getString(R.string.comments)));
    }
}
