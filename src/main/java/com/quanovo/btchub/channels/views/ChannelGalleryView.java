/*
 * Builds one channel's section of the stories stream from view_channel_gallery and wires in the
 * callbacks the caller passes. Sort choices, story taps and the info button go straight to those
 * listeners. A tap on the channel name flips the sort bar's visibility and reports the channel id
 * and new state to the VisibilityListener, so the caller can remember it per channel. Tint and
 * custom-name changes reach the view through onTintChanged and refreshHeaders.
 */
package com.quanovo.btchub.channels.views;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.preferences.ConfigurationBundlePreferenceContainer;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.tint.ColorTinter;
import com.quanovo.btchub.common.utils.SortUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.storieslist.view.StoriesGroupGalleryView;

/**
 * One channel row of the stories stream: a header with name, unread badge and channel-info button,
 * a sort bar ("tools", shown or hidden by tapping the name) and a gallery of the channel's stories.
 */
public class ChannelGalleryView extends ChannelViewAbstractLinearLayout implements TintChangeListener, HeaderRefreshListener {

    /**
     * Told, for a channel id, whether its sort bar was just shown or hidden.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(int channelId, boolean visible);
    }

    private Channel channel;
    private TextView titleView;
    private TextView unreadView;
    private ImageButton infoButton;
    private View toolsView;
    private Spinner sortSpinner;
    private StoriesGroupGalleryView galleryView;

    public ChannelGalleryView(Context context, Channel channel, AdapterView.OnItemSelectedListener sortSpinnerListener,
                              AdapterView.OnItemClickListener storyClickListener, View.OnClickListener channelInfoClickListener,
                              int initialSelection, final VisibilityListener visibilityListener) {
        super(context);
        setOrientation(VERTICAL);
        // Inflates into this layout, so the lookups below search the children just added.
        ViewUtils.inflaterFor(context).inflate(R.layout.view_channel_gallery, this);

        titleView = (TextView) findViewById(R.id.textView_title);
        unreadView = (TextView) findViewById(R.id.new_stories_count_tv);
        infoButton = (ImageButton) findViewById(R.id.btn_channel_info);
        toolsView = findViewById(R.id.view_sort_stories);
        sortSpinner = (Spinner) findViewById(R.id.sort_spinner);
        galleryView = (StoriesGroupGalleryView) findViewById(R.id.gallery);

        // Spinner positions follow story_sort_options_array, and getSortSpinnerItem turns the
        // selected position into a clause through SortUtils.
        ArrayAdapter<CharSequence> sortAdapter = ArrayAdapter.createFromResource(context,
                R.array.story_sort_options_array, android.R.layout.simple_spinner_item);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);
        sortSpinner.setOnItemSelectedListener(sortSpinnerListener);

        galleryView.setOnItemClickListener(storyClickListener);
        galleryView.updateMargins();
        infoButton.setOnClickListener(channelInfoClickListener);
        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the opposite of the current one, and both GONE and INVISIBLE
                // count as hidden, so either flips to shown.
                boolean visible = toolsView.getVisibility() != View.VISIBLE;
                setToolsVisible(visible);
                // No report goes out without a listener or while no channel is set.
                if (visibilityListener != null && ChannelGalleryView.this.channel != null) {
                    visibilityListener.onVisibilityChanged(ChannelGalleryView.this.channel.getId(), visible);
                }
            }
        });

        // Runs after the views are found because setChannel writes the title; channel must be
        // non-null, since its name is read there.
        setChannel(channel);
        // -1 leaves the gallery at its default position; any other value goes to the gallery's
        // setSelection.
        if (initialSelection != -1) {
            galleryView.setSelection(initialSelection);
        }
    }

    public StoriesGroupGalleryView getChannelsGalleryView() {
        return galleryView;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    public void setChannel(Channel channel) {
        this.channel = channel;
        // Only the title follows the channel; the unread badge is set separately through
        // setUnread.
        titleView.setText(channel.getName());
    }

    public int getSortSpinnerPosition() {
        return sortSpinner.getSelectedItemPosition();
    }

    public void setSortSpinnerPosition(int position) {
        sortSpinner.setSelection(position);
    }

    /**
     * The ORDER BY clause for the chosen sort option.
     */
    public String getSortSpinnerItem() {
        return SortUtils.getSortOrderClause(sortSpinner.getSelectedItemPosition());
    }

    public void setToolsVisible(boolean visible) {
        toolsView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * -1 hides the badge.
     */
    public void setUnread(int count) {
        if (count == -1) {
            unreadView.setVisibility(View.GONE);
        } else {
            // Any count other than -1 is shown as it is, 0 and other negative values included.
            unreadView.setText(String.valueOf(count));
            unreadView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onTintChanged() {
        ColorTinter.getInstance().tintTextColor(titleView);
        ColorTinter.getInstance().tintImageButton(infoButton);
        ColorTinter.getInstance().tintSpinner(sortSpinner);
    }

    @Override
    public void refreshHeaders() {
        ConfigurationBundlePreferenceContainer.CustomNames names = ConfigurationBundlePreferenceContainer.getInstance().getCustomNames();
        // Without custom names, the info button keeps its current description.
        if (names != null) {
            infoButton.setContentDescription(getContext().getString(R.string.entity_info, names.getChannel()));
        }
    }
}
