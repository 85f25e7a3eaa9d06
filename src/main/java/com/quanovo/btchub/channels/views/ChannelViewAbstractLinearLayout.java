package com.quanovo.btchub.channels.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.quanovo.btchub.common.models.Channel;

/**
 * A row that shows one channel; views inside it find their channel by walking up to it.
 */
public abstract class ChannelViewAbstractLinearLayout extends LinearLayout {

    public ChannelViewAbstractLinearLayout(Context context) {
        super(context);
    }

    public ChannelViewAbstractLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract Channel getChannel();
}
