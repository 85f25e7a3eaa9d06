package com.quanovo.btchub.common.preferences;

import android.os.Build;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;

/**
 * The user's general settings. The keys equal the pref_*_key strings that the settings screens
 * store under.
 */
public class GeneralPreferences {
    public static final String backgroundSyncKey = "pref_background_sync";
    public static final String fileBackgroundSyncKey = "pref_file_background_sync";
    public static final String thumbnailsKey = "pref_file_thumbnails";
    public static final String showSubscribedOnlyKey = "pref_show_subscribed_only";
    public static final String privateActivityStreamKey = "pref_private_activity_stream";
    public static final String javascriptEnabledKey = "pref_javascript_enabled";
    public static final String notificWhenStoryWrittenCommentedKey = "pref_notific_when_story_written_commented";
    public static final String notificWhenCommentOnCommentedStoryKey = "pref_notific_when_comment_on_story_i_commented";
    public static final String notificWhenStoryCreatedSubscribedKey = "pref_notific_when_story_created_subscribed";
    public static final String notificWhenAnnotationKey = "pref_notific_when_annotation";
    public static final String notificWhenUserSubscribesMyStoryKey = "pref_notific_when_user_subscribes_my_story";
    public static final String notificSubscribedContentOnlyKey = "pref_notific_subscribed_content_only";

    public static boolean isPreKitKat = Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT;

    public static boolean hasPreference(String key) {
        return BasePreferences.getInstance().contains(key);
    }

    public static String getPreference(String key, String defValue) {
        return BasePreferences.getInstance().getString(key, defValue);
    }

    public static void savePreference(String key, String value) {
        BasePreferences.getInstance().putString(key, value);
    }

    public static Boolean getBooleanPreference(String key) {
        return BasePreferences.getInstance().getBoolean(key, false);
    }

    public static boolean isBackgroundSync() { return BasePreferences.getInstance().getBoolean(backgroundSyncKey, true); }
    public static void setBackgroundSync(boolean enabled) { BasePreferences.getInstance().putBoolean(backgroundSyncKey, enabled); }

    public static boolean isFileBackgroundSync() { return BasePreferences.getInstance().getBoolean(fileBackgroundSyncKey, true); }
    public static void setFileBackgroundSync(boolean enabled) { BasePreferences.getInstance().putBoolean(fileBackgroundSyncKey, enabled); }

    public static boolean isFileThumbnails() { return BasePreferences.getInstance().getBoolean(thumbnailsKey, true); }
    public static void setFileThumbnails(boolean enabled) { BasePreferences.getInstance().putBoolean(thumbnailsKey, enabled); }

    public static boolean isPrivateActivityStream() { return BasePreferences.getInstance().getBoolean(privateActivityStreamKey, false); }
    public static void setPrivateActivityStream(boolean enabled) { BasePreferences.getInstance().putBoolean(privateActivityStreamKey, enabled); }

    public static boolean isShowSubscribedOnly() { return BasePreferences.getInstance().getBoolean(showSubscribedOnlyKey, false); }
    public static void setShowSubscribedOnly(boolean enabled) { BasePreferences.getInstance().putBoolean(showSubscribedOnlyKey, enabled); }

    public static boolean isJavascriptEnabled() { return BasePreferences.getInstance().getBoolean(javascriptEnabledKey, true); }
    public static void setJavascriptEnabled(boolean enabled) { BasePreferences.getInstance().putBoolean(javascriptEnabledKey, enabled); }
}
