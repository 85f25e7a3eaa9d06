/*
 * Holds a server-supplied configuration bundle in the app's shared preferences and exposes it
 * through typed getters. loadFromJson flattens the bundle's top-level keys under a
 * "configuration_bundle_" prefix. The getters read those keys on every call: nested objects are
 * parsed from stored JSON, and integer bitmasks are wrapped in small inner classes whose methods
 * each test one bit. A single, lazily created instance registers one preference listener in its
 * constructor. That listener sends changes to the lock-screen timeout, tint and custom-names keys
 * on to the callbacks registered here.
 */
package com.quanovo.btchub.common.preferences;

import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.preferences.listeners.HeaderRefreshListener;
import com.quanovo.btchub.common.preferences.listeners.TintChangeListener;
import com.quanovo.btchub.common.preferences.storage.BasePreferences;
import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigurationBundlePreferenceContainer {

    /**
     * Created on the first getInstance call. The one instance owns the registration of
     * mainPreferenceListener.
     */
    private static ConfigurationBundlePreferenceContainer sConfiguration;

    private final SharedPreferences mSharedPreferences;

    /**
     * Only one lock-screen timeout callback is held. It is not registered with the preferences
     * itself, and mainPreferenceListener calls it when the timeout key changes.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener userLockScreenTimeoutPreferenceListener;

    /**
     * Both lists stay null until their first add. mainPreferenceListener checks for null before it
     * notifies anyone.
     */
    private List<TintChangeListener> tintListeners;
    private List<HeaderRefreshListener> customNamesListeners;

    public static ConfigurationBundlePreferenceContainer getInstance() {
        if (sConfiguration == null) {
            sConfiguration = new ConfigurationBundlePreferenceContainer();
        }
        return sConfiguration;
    }

    /**
     * Copies each top-level bundle entry into preferences under the prefixed key. For example,
     * "tint_colour" becomes "configuration_bundle_tint_colour". Nested objects and arrays are
     * stored as their JSON text, which getCustomNames, getDefaults and getPincodeComplexities parse
     * later.
     */
    public void loadFromJson(JSONObject rawState) {

        try {
            SharedPreferences.Editor editor = mSharedPreferences.edit();

            // Only the top-level keys are walked. Anything nested is handled further down by
            // storing its JSON text as one string.
            Iterator<String> it = rawState.keys();

            while (it.hasNext()) {
                String key = it.next();

                String newKey = "configuration_bundle_" + key;

                Object obj = rawState.get(key);
                // The instanceof checks pick the SharedPreferences type for each value. For
                // example, true is stored with putBoolean and "abc" with putString. A number
                // stored as an int must later be read with getInt, and one stored as a long must
                // be read with getLong.
                if (obj instanceof Boolean) {
                    editor.putBoolean(newKey, (Boolean) obj);
                } else if (obj instanceof Float) {
                    editor.putFloat(newKey, (Float) obj);
                } else if (obj instanceof Double) {
                    // Doubles are narrowed to float, because SharedPreferences has no double type.
                    // Digits beyond float precision are lost, so 0.1 comes back as the nearest
                    // float.
                    editor.putFloat(newKey, ((Double) obj).floatValue());
                } else if (obj instanceof Integer) {
                    editor.putInt(newKey, (Integer) obj);
                } else if (obj instanceof Long) {
                    // Numbers too large for an int arrive as Long and are stored with putLong.
                    // Reading such a key with getInt, as the int getters below do, would fail with
                    // a ClassCastException.
                    editor.putLong(newKey, (Long) obj);
                } else if (obj instanceof String) {
                    editor.putString(newKey, (String) obj);
                } else if (obj instanceof JSONObject) {
                    JSONObject jo = (JSONObject) obj;
                    editor.putString(newKey, jo.toString());
                } else if (obj instanceof JSONArray) {
                    JSONArray jo = (JSONArray) obj;
                    editor.putString(newKey, jo.toString());
                } else if (obj == JSONObject.NULL) {
                    // A JSON null removes the stored key, so its getter falls back to its default
                    // value.
                    editor.remove(newKey);
                } else {
                    // Any other value type aborts the loop. This exception is not caught here, and
                    // because apply has not run yet, none of this call's edits are saved.
                    throw new IllegalArgumentException("Unsupported data type.");
                }
            }

            // Every edit goes out in one apply, so a bundle is saved whole or not at all. Keys
            // missing from the new bundle keep their earlier values, because nothing here clears
            // them. Each changed key then reaches mainPreferenceListener.
            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }
    }

    public void setDefaultTintColour(String rgbHexColour) {
        // The default colour is written only when no tint is stored yet, so a colour from the
        // bundle always wins. A null colour is ignored. Once a tint exists, later defaults never
        // replace it.
        if (rgbHexColour != null && !mSharedPreferences.contains("configuration_bundle_tint_colour")) {
            mSharedPreferences.edit().putString("configuration_bundle_tint_colour", rgbHexColour).apply();
        }
    }

    public void addTintListener(TintChangeListener tintChangeListener) {
        if (tintListeners == null) {
            tintListeners = new ArrayList<>();
        }
        tintListeners.add(tintChangeListener);
        // The new listener is called once right away, so it shows the current tint without waiting
        // for a change.
        tintChangeListener.onTintChanged();
    }

    public void removeTintListener(TintChangeListener tintChangeListener) {
        if (tintListeners != null) {
            tintListeners.remove(tintChangeListener);
        }
    }

    public void addCustomNamesListener(HeaderRefreshListener customNamesChangeListener) {
        if (customNamesListeners == null) {
            customNamesListeners = new ArrayList<>();
        }
        customNamesListeners.add(customNamesChangeListener);
        // An immediate refresh happens only when the stored custom names parse to a non-null
        // object.
        if (getCustomNames() != null) {
            customNamesChangeListener.refreshHeaders();
        }
    }

    public void removeCustomNamesListener(HeaderRefreshListener customNamesChangeListener) {
        if (customNamesListeners != null) {
            customNamesListeners.remove(customNamesChangeListener);
        }
    }

    /**
     * Header refresh listeners and custom names listeners share one list, so adding through either
     * method gives the same notifications.
     */
    public void addHeaderRefreshListener(HeaderRefreshListener headerRefreshListener) {
        addCustomNamesListener(headerRefreshListener);
    }

    public void removeHeaderRefreshListener(HeaderRefreshListener headerRefreshListener) {
        removeCustomNamesListener(headerRefreshListener);
    }

    /**
     * Java runs the mainPreferenceListener field initializer before this constructor body, so the
     * listener is already non-null when it is registered.
     */
    private ConfigurationBundlePreferenceContainer() {
        mSharedPreferences = BasePreferences.getInstance();
        BasePreferences.getInstance().registerOnSharedPreferenceChangeListener(mainPreferenceListener);
    }

    /**
     * Android's SharedPreferences holds change listeners only weakly. Keeping this listener in a
     * field of the singleton keeps it alive, so notifications keep arriving.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener mainPreferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

            // Keys are compared without regard to case, and at most one branch runs for each
            // change.
            if(s.equalsIgnoreCase("configuration_bundle_user_lock_screen_timeout") &&
                    userLockScreenTimeoutPreferenceListener != null) {

                userLockScreenTimeoutPreferenceListener.onSharedPreferenceChanged(sharedPreferences, s);

            } else if (s.equalsIgnoreCase("configuration_bundle_tint_colour") &&
                    tintListeners != null) {
                for (TintChangeListener listener: tintListeners) {
                    listener.onTintChanged();
                }
            } else if (s.equalsIgnoreCase("configuration_bundle_custom_names") &&
                    customNamesListeners != null && getCustomNames() != null) {
                for (HeaderRefreshListener listener: customNamesListeners) {
                    listener.refreshHeaders();
                }
            }
        }
    };

    /**
     * A plain holder filled from the stored custom names JSON. Several getters are aliases of one
     * field: getChannel, getChannelName and getChannelSingular all return channel, and
     * getStoryPlural, getEntitiesName and getPluralEntityName all return stories.
     */
    public static class CustomNames {
        private String tab, tabs;
        private String channel, channels;
        private String story, stories;
        private String customer;
        private String files;

        public String getTab() {
            return tab;
        }

        public String getTabs() {
            return tabs;
        }

        public String getChannel() {
            return channel;
        }

        public String getChannels() {
            return channels;
        }

        public String getStory() {
            return story;
        }

        public String getStories() {
            return stories;
        }

        public String getCustomerName() {
            return customer;
        }

        public String getFilesName() {
            return files;
        }

        public String getChannelName() {
            return channel;
        }

        public String getChannelSingular() {
            return channel;
        }

        public String getStoryName() {
            return story;
        }

        public String getStorySingular() {
            return story;
        }

        /**
         * Returns the same story field as getStory and getStorySingular.
         */
        public String getSingularEntityName() {
            return story;
        }

        public String getStoryPlural() {
            return stories;
        }

        public String getEntitiesName() {
            return stories;
        }

        public String getPluralEntityName() {
            return stories;
        }

        /**
         * The personal entity is a tab.
         */
        public String getEntityName() {
            return tab;
        }
    }

    /**
     * Parsed from the stored defaults JSON. getStory and getFileDefaults return the same object.
     */
    public static class Defaults {
        private Story story;

        public Story getStory() {
            return story;
        }

        /**
         * The default file share type is kept with the story defaults.
         */
        public Story getFileDefaults() {
            return story;
        }

        /**
         * Holds the default settings for new content. The SerializedName annotations tell Gson to
         * map the JSON keys "sharing", "protected" and "convert_settings" onto differently named
         * fields. It is Serializable, so it can be passed inside Android bundles.
         */
        public static class Story implements Serializable {
            private static final long serialVersionUID = -1975484890702826347L;

            @SerializedName("sharing")
            private int sharingMask;
            private boolean annotations;
            private boolean highlight;
            private boolean notifications;
            private boolean citrix;
            /**
             * "protected" is a reserved word in Java, so the field needs a different name together
             * with this mapping.
             */
            @SerializedName("protected")
            private boolean protectedVar;
            private boolean expiry;
            @SerializedName("convert_settings")
            private int
                    convertSettingsBitmask;
            private String fileShareStatus;

            public int getSharingMask() {
                return sharingMask;
            }

            public boolean isAnnotations() {
                return annotations;
            }

            public boolean isHighlight() {
                return highlight;
            }

            public boolean isNotifications() {
                return notifications;
            }

            public boolean isCitrix() {
                return citrix;
            }

            public boolean isProtected() {
                return protectedVar;
            }

            public String getFileShareStatus() {
                return fileShareStatus;
            }

            /**
             * Returns the same field as getFileShareStatus.
             */
            public String getDefaultShareType() {
                return fileShareStatus;
            }
        }
    }

    /**
     * One element of the stored pincode complexity array, pairing a key with a minimum value.
     */
    public static class PincodeComplexity
    {
        private String key;
        private int minValue;

        public String getKey() {
            return key;
        }

        public int getMinValue() {
            return minValue;
        }
    }

    /**
     * A non-static inner class with a private constructor, so instances come only from getStory on
     * the container. Each isBitNSet method masks bit N, and the named methods pick one bit each.
     * For example, a bitmask of 0x103 sets bits 0, 1 and 8, so create, edit and comments are
     * enabled and everything else is off. Bits 5 to 7 have no accessor.
     */
    public class Story {
        private final int mStoryBitmask;

        private Story(int storyBitmask) {
            mStoryBitmask = storyBitmask;
        }

        public boolean isBit0Set() {
            return (mStoryBitmask & 0x01) != 0;
        }

        public boolean isBit1Set() {
            return (mStoryBitmask & 0x02) != 0;
        }

        public boolean isBit2Set() {
            return (mStoryBitmask & 0x04) != 0;
        }

        public boolean isBit3Set() {
            return (mStoryBitmask & 0x08) != 0;
        }

        public boolean isBit4Set() {
            return (mStoryBitmask & 0x10) != 0;
        }

        public boolean isBit8Set() {
            return (mStoryBitmask & 0x100) != 0;
        }

        public boolean isBit9Set() {
            return (mStoryBitmask & 0x200) != 0;
        }

        public boolean isBit10Set() {
            return (mStoryBitmask & 0x400) != 0;
        }

        public boolean isBit11Set() {
            return (mStoryBitmask & 0x800) != 0;
        }

        public boolean isBit12Set() {
            return (mStoryBitmask & 0x1000) != 0;
        }

        public boolean isBit13Set() {
            return (mStoryBitmask & 0x2000) != 0;
        }

        public boolean isBit14Set() {
            return (mStoryBitmask & 0x4000) != 0;
        }

        public boolean isBit15Set() {
            return (mStoryBitmask & 0x8000) != 0;
        }

        public boolean isCreateEnabled() {
            return isBit0Set();
        }

        public boolean isEditEnabled() {
            return isBit1Set();
        }

        public boolean isEditOwnOnly() {
            return isBit2Set();
        }

        /**
         * Tests the same bit as isEditOwnOnly, so the two always agree.
         */
        public boolean isEditRestrictedToAuthor() {
            return isBit2Set();
        }

        public boolean isDeleteEnabled() {
            return isBit3Set();
        }

        public boolean isDeleteOwnOnly() {
            return isBit4Set();
        }

        public boolean isCommentsEnabled() {
            return isBit8Set();
        }

        public boolean isRatingEnabled() {
            return isBit9Set();
        }

        public boolean isSubscribeEnabled() {
            return isBit10Set();
        }

        public boolean isFavouriteEnabled() {
            return isBit11Set();
        }

        public boolean isContentScoreEnabled() {
            return isBit12Set();
        }

        public boolean isContentScoreVisible() {
            return isBit13Set();
        }

        public boolean isStorySortEnabled() {
            return isBit14Set();
        }

        public boolean canEditOptions() {
            return isBit15Set();
        }
    }

    /**
     * The hasStoryOptionBitK methods are named after the mask value, not the bit index.
     * hasStoryOptionBit4 tests bit 2 (0x04), and hasStoryOptionBit16 tests bit 4 (0x10). For
     * example, an options bitmask of 0xC01 enables annotating, quick link and quick file.
     */
    public class StoryOptions {
        private final int mStoryOptionBitmask;

        private StoryOptions(int storyOptionBitmask) {
            mStoryOptionBitmask = storyOptionBitmask;
        }

        public boolean isBit0Set() {
            return (mStoryOptionBitmask & 0x01) != 0;
        }

        public boolean isBit2Set() {
            return (mStoryOptionBitmask & 0x04) != 0;
        }

        public boolean isBit4Set() {
            return (mStoryOptionBitmask & 0x10) != 0;
        }

        public boolean isBit5Set() {
            return (mStoryOptionBitmask & 0x20) != 0;
        }

        public boolean isBit7Set() {
            return (mStoryOptionBitmask & 0x80) != 0;
        }

        public boolean isBit10Set() {
            return (mStoryOptionBitmask & 0x400) != 0;
        }

        public boolean isBit11Set() {
            return (mStoryOptionBitmask & 0x800) != 0;
        }

        public boolean hasStoryOptionBit1() {
            return isBit0Set();
        }

        public boolean hasStoryOptionBit4() {
            return isBit2Set();
        }

        public boolean hasStoryOptionBit16() {
            return isBit4Set();
        }

        public boolean hasStoryOptionBit32() {
            return isBit5Set();
        }

        public boolean hasStoryOptionBit128() {
            return isBit7Set();
        }

        /**
         * Shares bit 0 with hasStoryOptionBit1.
         */
        public boolean isAnnotatingEnabled() {
            return isBit0Set();
        }

        public boolean isQuickLinkEnabled() {
            return isBit10Set();
        }

        public boolean isQuickFileEnabled() {
            return isBit11Set();
        }
    }

    /**
     * As in StoryOptions, the hasStorySharingBitK methods are named after the mask value. For
     * example, a sharing bitmask of 0x05 enables email (bit 0) and Facebook (bit 2) and nothing
     * else.
     */
    public class StorySharing {
        private final int mStorySharingBitmask;

        private StorySharing(int storyOptionBitmask) {
            mStorySharingBitmask = storyOptionBitmask;
        }

        public boolean isBit0Set() {
            return (mStorySharingBitmask & 0x01) != 0;
        }

        public boolean isBit1Set() {
            return (mStorySharingBitmask & 0x02) != 0;
        }

        public boolean isBit2Set() {
            return (mStorySharingBitmask & 0x04) != 0;
        }

        public boolean isBit3Set() {
            return (mStorySharingBitmask & 0x08) != 0;
        }

        public boolean isBit4Set() {
            return (mStorySharingBitmask & 0x10) != 0;
        }

        public boolean hasStorySharingBit1() {
            return isBit0Set();
        }

        public boolean hasStorySharingBit2() {
            return isBit1Set();
        }

        public boolean hasStorySharingBit4() {
            return isBit2Set();
        }

        public boolean hasStorySharingBit8() {
            return isBit3Set();
        }

        public boolean hasStorySharingBit16() {
            return isBit4Set();
        }

        public boolean isEmailEnabled() {
            return isBit0Set();
        }

        public boolean isShareEnabled() {
            return isBit1Set();
        }

        /**
         * Tests the same bit as isShareEnabled, so the share and hubshare flags can't differ.
         */
        public boolean isHubshareEnabled() {
            return isBit1Set();
        }

        public boolean isFacebookEnabled() {
            return isBit2Set();
        }

        public boolean isTwitterEnabled() {
            return isBit3Set();
        }

        public boolean isLinkedinEnabled() {
            return isBit4Set();
        }
    }

    /**
     * Only bit 1 (0x02) is tested. A bitmask of 2 or 3 enables adding, while 1 does not.
     */
    public class Tab {
        private int mTabBitmask;

        public Tab(int bitmask) {
            mTabBitmask = bitmask;
        }

        public boolean isBit1Set() {
            return (mTabBitmask & 0x02) != 0;
        }

        public boolean isAddEnabled() {
            return isBit1Set();
        }
    }

    /**
     * Tests bits 1, 5 and 6. A bitmask of 0x62 enables adding, subscribing and deleting personal
     * channels together.
     */
    public class Channel {
        private int mChannelBitmask;

        public Channel(int bitmask) {
            mChannelBitmask = bitmask;
        }

        public boolean isBit1Set() {
            return (mChannelBitmask & 0x02) != 0;
        }

        public boolean isBit5Set() {
            return (mChannelBitmask & 0x20) != 0;
        }

        public boolean isBit6Set() {
            return (mChannelBitmask & 0x40) != 0;
        }

        public boolean isAddEnabled() {
            return isBit1Set();
        }

        public boolean canSubscribe() {
            return isBit5Set();
        }

        public boolean canDeletePersonal() {
            return isBit6Set();
        }
    }

    public class Feed {
        private int mFeedBitmask;

        public Feed(int bitmask) {
            mFeedBitmask = bitmask;
        }

        public boolean isBit1Set() {
            return (mFeedBitmask & 0x02) != 0;
        }

        public boolean isAddEnabled() {
            return isBit1Set();
        }
    }

    /**
     * Each repository uses an even bit. A bitmask of 0x15 enables Box, OneDrive and Google Drive
     * but not Dropbox, which needs 0x40.
     */
    public class RemoteRepository {
        private int mRemoteRepositoryBitmask;

        public RemoteRepository(int bitmask) {
            mRemoteRepositoryBitmask = bitmask;
        }

        public boolean isBit0Set() {
            return (mRemoteRepositoryBitmask & 0x01) != 0;
        }
        public boolean isBit2Set() {
            return (mRemoteRepositoryBitmask & 0x04) != 0;
        }
        public boolean isBit4Set() {
            return (mRemoteRepositoryBitmask & 0x10) != 0;
        }
        public boolean isBit6Set() {
            return (mRemoteRepositoryBitmask & 0x40) != 0;
        }

        public boolean isBoxEnabled() {
            return isBit0Set();
        }

        public boolean isOneDriveEnabled() {
            return isBit2Set();
        }

        public boolean isGoogleDriveEnabled() {
            return isBit4Set();
        }

        public boolean isDropboxEnabled() {
            return isBit6Set();
        }
    }

    /**
     * Uses the low three bits. A bitmask of 0x07 enables document, spreadsheet and presentation
     * creation, and 0x02 enables only spreadsheets.
     */
    public class LocalFile {
        private int mLocalFileBitmask;

        public LocalFile(int bitmask) {
            mLocalFileBitmask = bitmask;
        }

        public boolean isBit0Set() {
            return (mLocalFileBitmask & 0x01) != 0;
        }
        public boolean isBit1Set() {
            return (mLocalFileBitmask & 0x02) != 0;
        }
        public boolean isBit2Set() {
            return (mLocalFileBitmask & 0x04) != 0;
        }

        public boolean isDocumentCreateEnabled() {
            return isBit0Set();
        }

        public boolean isSpreadsheetCreateEnabled() {
            return isBit1Set();
        }

        public boolean isPresentationCreateEnabled() {
            return isBit2Set();
        }
    }

    /**
     * Only raw tests for bits 3, 4 and 5 are offered, with no named meanings.
     */
    public class Layout {
        private int mLayoutBitmask;

        public Layout(int bitmask) {
            mLayoutBitmask = bitmask;
        }

        public boolean isBit3Set() {
            return (mLayoutBitmask & 0x08) != 0;
        }
        public boolean isBit4Set() {
            return (mLayoutBitmask & 0x10) != 0;
        }
        public boolean isBit5Set() {
            return (mLayoutBitmask & 0x20) != 0;
        }
    }

    /**
     * The stored JSON is parsed again on every call, so each call builds a new object. Both the
     * listener paths above call this method and skip notifying when it returns null.
     */
    public CustomNames getCustomNames() { return JsonParser2.fromJson(mSharedPreferences.getString("configuration_bundle_custom_names", ""), CustomNames.class); }

    public Defaults getDefaults() {
        return JsonParser2.fromJson(mSharedPreferences.getString("configuration_bundle_defaults", ""), Defaults.class);
    }

    public List<PincodeComplexity> getPincodeComplexities() {
        // A TypeToken captures the generic List type, which a plain Class object can't express.
        Type type = new TypeToken<List<PincodeComplexity>>(){}.getType();
        List<PincodeComplexity> complexities = JsonParser2.fromJson(mSharedPreferences.getString("configuration_bundle_pincode_complexity", ""), type);
        // A null parse result is replaced with an empty list, so callers can always iterate the
        // result.
        return complexities == null ? new ArrayList<PincodeComplexity>() : complexities;
    }

    /**
     * Returns null unless the bundle or setDefaultTintColour has stored a colour.
     */
    public String getTintColour() { return mSharedPreferences.getString("configuration_bundle_tint_colour", null); }

    public enum RatingType {
        LIKES, STARS
    }

    public RatingType getRatingType() {

        final RatingType ratingType;

        // 0 maps to LIKES and 1 maps to STARS. A missing key also reads as 0, so it maps to LIKES.
        // Any other stored value, such as 2, throws an IllegalArgumentException.
        switch (mSharedPreferences.getInt("configuration_bundle_rating_type", 0)) {
            case 0:
                ratingType = RatingType.LIKES;
                break;
            case 1:
                ratingType = RatingType.STARS;
                break;
            default:
                // The value is read again to build the exception message.
                throw new IllegalArgumentException("RatingType " + mSharedPreferences.getInt("configuration_bundle_rating_type", 0) + " not supported.");
        }

        return ratingType;
    }

    public String getLogo200x60() { return mSharedPreferences.getString("configuration_bundle_logo_200x60", null); }
    public String getAnalyticsId() { return mSharedPreferences.getString("configuration_bundle_analytics_id", null); }
    public String getSupportEmail() { return mSharedPreferences.getString("configuration_bundle_support_email", null); }

    public boolean areFileThumbnailsEnabled() { return mSharedPreferences.getBoolean("configuration_bundle_are_file_thumbnails_enabled", false); }
    public int getCellularDownloadMax() { return mSharedPreferences.getInt("configuration_bundle_cellular_download_max", 0); }
    public boolean isCrmIntegrationSalesforce() { return mSharedPreferences.getBoolean("configuration_bundle_crm_integration_salesforce", false); }
    public boolean isSalesforceEnabled() { return isCrmIntegrationSalesforce(); }
    public boolean isForceDownloadSubscribedOnly() { return mSharedPreferences.getBoolean("configuration_bundle_force_download_subscribed_only", false); }
    public boolean hasAndroidFileEncryption() { return mSharedPreferences.getBoolean("configuration_bundle_has_android_file_encryption", false); }
    public boolean hasCopyFileViewer() { return mSharedPreferences.getBoolean("configuration_bundle_has_copy_file_viewer", false); }
    public boolean hasDeviceBrowserRestrictions() { return mSharedPreferences.getBoolean("configuration_bundle_has_device_browser_restrictions", false); }
    public boolean hasTempAnnotationTool() { return mSharedPreferences.getBoolean("configuration_bundle_has_temp_annotation_tool", false); }
    public boolean hasFavourites() { return mSharedPreferences.getBoolean("configuration_bundle_has_favourites", false); }
    public boolean hasWebTabs() { return mSharedPreferences.getBoolean("configuration_bundle_has_web_tabs", false); }
    public boolean hasFeeds() { return mSharedPreferences.getBoolean("configuration_bundle_has_feeds", false); }
    public boolean hasPersonalContent() { return mSharedPreferences.getBoolean("configuration_bundle_has_personal_content", false); }
    public boolean hasHome() { return mSharedPreferences.getBoolean("configuration_bundle_has_home", false); }
    public boolean hasLayouts() { return mSharedPreferences.getBoolean("configuration_bundle_has_layouts", false); }
    public boolean hasLogout() { return mSharedPreferences.getBoolean("configuration_bundle_has_logout", false); }
    public boolean hasMyFiles() { return mSharedPreferences.getBoolean("configuration_bundle_has_my_files", false); }
    public boolean hasOpenIn() { return mSharedPreferences.getBoolean("configuration_bundle_has_open_in", false); }
    public boolean hasPeople() { return mSharedPreferences.getBoolean("configuration_bundle_has_people", false); }
    public boolean hasSearch() { return mSharedPreferences.getBoolean("configuration_bundle_has_search", false); }

    public boolean hasSettings() {return mSharedPreferences.getBoolean("configuration_bundle_has_settings", false); }

    public boolean hasShowSubscribedOnly() { return mSharedPreferences.getBoolean("configuration_bundle_has_show_subscribed_only", false); }

    public String getHomeScreenV2() {
        final String html = mSharedPreferences.getString("configuration_bundle_home_screen_v2_0", null);
        // An empty string is treated the same as a missing key, so callers only need to check for
        // null.
        return (html == null || html.length() == 0 ? null : html);
    }

    public boolean isJavascriptBridgeEnabled() {
        return mSharedPreferences.getBoolean("configuration_bundle_is_javascript_bridge_enabled", false);
    }

    public boolean shouldShowUserBadges() {
        return mSharedPreferences.getBoolean("configuration_bundle_show_user_badges", false);
    }

    public int getUserLockScreenTimeout() {
        return mSharedPreferences.getInt("configuration_bundle_user_lock_screen_timeout", 0);
    }

    public int getWifiDownloadMax() {return mSharedPreferences.getInt("configuration_bundle_wifi_download_max", 0); }

    public Story getStory() {
        // A new wrapper is created on each call, holding the bitmask as it was at that moment. A
        // missing key gives 0, so every accessor returns false.
        return new Story(mSharedPreferences.getInt("configuration_bundle_story_bitmask", 0));
    }

    public StoryOptions getStoryOptions() {
        return new StoryOptions(mSharedPreferences.getInt("configuration_bundle_story_option_bitmask", 0));
    }

    public StorySharing getStorySharing() {
        return new StorySharing(mSharedPreferences.getInt("configuration_bundle_story_sharing_bitmask", 0));
    }

    /**
     * The share channels allowed by the story sharing bitmask.
     */
    public StorySharing getShareSettings() {
        return getStorySharing();
    }

    public Tab getTab() {
        return new Tab(mSharedPreferences.getInt("configuration_bundle_tab_bitmask", 0));
    }

    public Channel getChannel() { return new Channel(mSharedPreferences.getInt("configuration_bundle_channel_bitmask", 0)); }

    public Feed getFeed() {
        return new Feed(mSharedPreferences.getInt("configuration_bundle_feed_bitmask", 0));
    }

    public RemoteRepository getRemoteRepository() {
        return new RemoteRepository(mSharedPreferences.getInt("configuration_bundle_remote_repository_bitmask", 0));
    }

    public LocalFile getLocalFile() {
        return new LocalFile(mSharedPreferences.getInt("configuration_bundle_local_file_bitmask", 0));
    }

    public Layout getLayout() {
        return new Layout(mSharedPreferences.getInt("configuration_bundle_layout_bitmask", 0));
    }

    @Override
    public String toString() {
        return "ConfigurationBundle [mSharedPreferences=" + mSharedPreferences + "]";
    }

    public long getDownloadLimit(int networkType) {
        long limit;

        // An argument of -1 returns 0 straight away and skips the no-limit mapping below. Wi-Fi
        // and mobile read their configured maximums, and any other network type starts at 0.
        switch (networkType) {
            case -1:
                return 0;
            case ConnectivityManager.TYPE_WIFI:
                limit = getWifiDownloadMax();
                break;
            case ConnectivityManager.TYPE_MOBILE:
                limit = getCellularDownloadMax();
                break;
            default:
                limit = 0;
                break;
        }

        // For example, a Wi-Fi maximum of 0 becomes Long.MAX_VALUE, while a mobile maximum of 50
        // is returned as 50.
        if (limit == 0) //0 = no limit
            limit = Long.MAX_VALUE;

        return limit;
    }

    public void setUserLockScreenTimeoutListener(
            SharedPreferences.OnSharedPreferenceChangeListener userLockScreenTimeoutPreferenceListener) {

        // This replaces any earlier callback. Passing null stops forwarding, because
        // mainPreferenceListener checks for null.
        this.userLockScreenTimeoutPreferenceListener = userLockScreenTimeoutPreferenceListener;
    }
}
