/*
 * Holds six fixed content URIs under the same provider authority as Post's posts URI, one per
 * table whose path starts with rt_. Each is parsed once, when the class loads.
 */
package com.quanovo.btchub.common.models;

import android.net.Uri;

public class RTables {

    public static final Uri URI_USERS_GROUPS = Uri.parse("content://com.quanovo.thehub.provider/rt_users_groups");
    public static final Uri URI_RT_FOLLOW = Uri.parse("content://com.quanovo.thehub.provider/rt_users_follow");
    public static final Uri URI_TABS_CHANNELS = Uri.parse("content://com.quanovo.thehub.provider/rt_tabs_channels");
    public static final Uri URI_STORY_SUBSCRIBERS = Uri.parse("content://com.quanovo.thehub.provider/rt_stories_subscribers");
    public static final Uri URI_STORIES_TAGS = Uri.parse("content://com.quanovo.thehub.provider/rt_stories_tags");
    public static final Uri URI_COLLECTIONS_STORIES = Uri.parse("content://com.quanovo.thehub.provider/rt_collections_stories");

}
