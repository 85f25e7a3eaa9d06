/*
 * Keeps small pieces of UI state in the shared BasePreferences store: list view modes, a sort
 * order, the last opened section, tab or link and channel, and whether file downloads are paused.
 * Each value has a static setter and getter over one fixed key, and the getter falls back to a
 * hard-coded default when nothing has been stored. Nothing is cached here, so every getter reads
 * the store again and sees the latest write.
 */
package com.quanovo.btchub.common.preferences;

import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.quanovo.btchub.mainactivity.MainActivity;

public class AppStatePreferences {
    public static void setFilesFragViewMode(int value) { BasePreferences.getInstance().storeInt("files_frag_view_mode", value); }
    public static int getFilesFragViewMode() { return BasePreferences.getInstance().getInt("files_frag_view_mode", 0); }

    public static void setFavouritesFragViewMode(int value) { BasePreferences.getInstance().storeInt("favourites_frag_view_mode", value); }
    /**
     * The favourites view mode defaults to 1, while the files view mode defaults to 0, so on a
     * fresh install the two screens start in different modes.
     */
    public static int getFavouritesFragViewMode() { return BasePreferences.getInstance().getInt("favourites_frag_view_mode", 1); }

    public static void setFavouritesFragSortOrder(int value) { BasePreferences.getInstance().storeInt("favourites_frag_sort_order", value); }
    public static int getFavouritesFragSortOrder() { return BasePreferences.getInstance().getInt("favourites_frag_sort_order", 0); }

    public static void setStoriesChannelFragViewMode(int value) { BasePreferences.getInstance().storeInt("stories_channel_frag_view_mode", value); }
    /**
     * Like favourites, the stories channel view mode defaults to 1.
     */
    public static int getStoriesChannelFragViewMode() { return BasePreferences.getInstance().getInt("stories_channel_frag_view_mode", 1); }

    public static void setLastOpenedTabOrLinkId(int classicItemId) { BasePreferences.getInstance().putInt("last_opened_tab_or_link_id", classicItemId); }
    public static int getLastOpenedTabOrLinkId() { return BasePreferences.getInstance().getInt("last_opened_tab_or_link_id", 0); }

    /**
     * Only the section's numeric id is stored, not the enum itself, so getLastOpenedAppSection
     * must map the id back through AppSection.fromId. Changing a section's id would make values
     * saved earlier map to a different section.
     */
    public static void setLastOpenedAppSection(MainActivity.AppSection lastOpenSection) { BasePreferences.getInstance().putInt("last_opened_app_section", lastOpenSection.getId()); }
    /**
     * Maps the stored id back through AppSection.fromId, with Home's id as the default when none is
     * stored.
     */
    public static MainActivity.AppSection getLastOpenedAppSection() {
        return MainActivity.AppSection.fromId(BasePreferences.getInstance().getInt("last_opened_app_section", MainActivity.AppSection.Home.getId()));
    }

    public static void setFileDownloadPaused(boolean isPaused) { BasePreferences.getInstance().putBoolean("file_download_paused", isPaused); }
    public static boolean isFileDownloadPaused() { return BasePreferences.getInstance().getBoolean("file_download_paused", false); }

    public static void setLastOpenedChannelIndex(int index) { BasePreferences.getInstance().putInt("last_opened_channel_index", index); }
    /**
     * The channel index and the channels tab id below are kept under separate keys and both
     * default to 0.
     */
    public static int getLastOpenedChannelIndex() { return BasePreferences.getInstance().getInt("last_opened_channel_index", 0); }

    /**
     * The parameter is named index, but the value is stored and read back as the channels tab id.
     */
    public static void setLastOpenedChannelsTabId(int index) { BasePreferences.getInstance().putInt("last_opened_channels_tab_id", index); }
    public static int getLastOpenedChannelsTabId() { return BasePreferences.getInstance().getInt("last_opened_channels_tab_id", 0); }
}
