package com.quanovo.btchub.channels;

import com.quanovo.btchub.common.models.Story;

// implemented by the hosting activity to receive story selections
public interface StoryClickListener
{
    void onStorySelected(Story story);
}
