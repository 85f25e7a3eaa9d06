/*
 * Defines the contract for a request object and the vocabulary it uses. The API enum names each
 * remote operation together with the version segment of its URL, and API_FIELD maps each parameter
 * to the exact key sent in the request. Implementations store values under those keys, build a URL
 * from them and execute through a pluggable executor. The static create method gives a generic
 * request for any operation when no dedicated subclass exists.
 */
package com.quanovo.btchub.api2.apis;

import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.http.RequestExecutor;
import java.io.File;
import java.util.List;

public abstract class HubAPI {
    public static final CharSequence AUTH_SEGMENT = "auth";
    public static final CharSequence API_SEGMENT = "api";

    /**
     * Each constant carries a URL name and a version. The one-argument constructor fills in
     * "2.00", so only operations that need another version pass one explicitly, and changing a
     * version here changes every URL built for that operation.
     */
    public enum API {
        ADD_ANNOTATION("add-annotation"),
        GET_ANNOTATIONS("get-annotations"),
        DELETE_ANNOTATION("delete-annotation"),
        TOGGLE_ANNOTATION_PRIVACY("toggle-annotation-privacy"),

        BULK("bulk"),

        ADD_CHANNEL ("add-channel"),
        DELETE_CHANNEL ("delete-channel"),
        GET_CHANNEL ("get-channel"),
        GET_CHANNEL_SUBSCRIBERS ("get-channel-subscribers"),
        SUBSCRIBE_TO_CHANNEL ("subscribe-to-channel"),
        UNSUBSCRIBE_FROM_CHANNEL ("unsubscribe-from-channel"),

        /**
         * These three pass "3.0", so CRM_CONTACTS resolves to the base URL followed by
         * "/api/3.0/crm-contacts".
         */
        CRM_COMPANY("crm-company", "3.0"),
        CRM_CONTACTS("crm-contacts", "3.0"),
        CRM_OPPORTUNITY("crm-opportunity", "3.0"),

        AUTH("auth"),
        FORGOT_PASSWORD("forgot-password"),
        /**
         * The version strings do not share one format: some use two decimals, such as "2.05", and
         * others use one, such as "3.0". Each string is copied into the URL exactly as written.
         */
        GET_STRUCTURE("get-structure", "2.05"),
        GET_BROWSER_RESTRICTIONS("get-browser-restrictions"),
        WHEREIS("whereis", "1.00"),
        
        ADD_FEATURED_IMAGE("add-featured-image"),
        ADD_MYFILES("add-myfiles"),
        GET_FILE_THUMBNAIL("get-file-thumbnail"),
        GET_FILES_LIST("get-files-list"),
        GET_HOME_SCREEN("get-home-screen"),
        GET_IMAGE_LIBRARY("get-image-library", "2.04"),
        GET_SPLASH("get-splash"),
        GET_WATERMARK("get-watermark"),
        SERVER_SHARE_FILE("server-share-file"),
        
        GET_BTC_PLAYER("get-btc-player"),
        
        GET_USER_HISTORY("get-user-history", "2.05"),
        GET_STORY_HISTORY("get-story-history"),
        TRACK_INTERACTIONS("track-interactions"),
        
        NEW_FEED("new-feed"),
        FEEDS("feeds", "2.01"),
        FEED_STATUS_UPDATE("feed-status-update"),
        DELETE_FEED("delete-feed"),
        
        RATE_STORY("rate-story", "2.01"),
        
        ADD_SAVED_SEARCH ("add-saved-search"),
        DELETE_SAVED_SEARCH ("delete-saved-search"),
        GET_SAVED_SEARCHES("get-saved-searches"),
        SEARCH("search"),
        
        ADD_COLLECTION("add-collection"),
        ADD_COMMENT("add-comment", "2.04"),
        /**
         * The version is pinned here, giving "/api/2.05/add-story" rather than the default
         * segment.
         */
        ADD_STORY("add-story", "2.05"),
        ADD_STORY_FAVOURITE("add-story-favourite"),
        COPY_STORY("copy-story"),
        MOVE_STORY("move-story"),
        
        DELETE_COLLECTION("delete-collection"),
        DELETE_COMMENT("delete-comment"),
        DELETE_STORY("delete-story"),
        GET_STORY("get-story", "2.05"),
        REMOVE_STORY_FAVOURITE("remove-story-favourite"),
        SERVER_SHARE("server-share", "3.0"),
        SUBSCRIBE_TO_STORY("subscribe-to-story"),
        UNSUBSCRIBE_TO_STORY("unsubscribe-to-story"),
        
        TIMEZONES("timezones", "2.05"),
        ADD_TAB("add-tab"),
        DELETE_TAB("delete-tab"),
        
        ADD_SOCIAL_DATA("add-social-data"),
        ADD_USER_PRAISE("add-user-praise", "2.04"),
        CHANGE_PASSWORD("change-password"),
        GET_USER_PRAISES("get-user-praises", "2.04"),
        GET_USER_SETTINGS("get-user-settings"),
        LOGOUT("logout"),
        SAVE_USER_SETTINGS("save-user-settings"),
        SUBSCRIBE_TO_USER("subscribe-to-user"),
        UNSUBSCRIBE_FROM_USER("unsubscribe-from-user"),

        FORM_SUBMISSION("form-submission", "2.01");
        
        /**
         * Assigned only in the constructors and never changed afterwards, so each constant's name
         * and version stay fixed for the whole run.
         */
        private String name;
        private String version;
        
        /**
         * Default constructor for operations without their own version; it sets "2.00".
         */
        API(String name) {
            this.name = name;
            this.version = "2.00";
        }
        
        API(String name, String version) {
            this.name = name;
            this.version = version;
        }
        
        /**
         * Package-private, so only code in this package, such as BasicHubAPI when it builds the
         * endpoint, can read the name and version.
         */
        String getName() {
            return name;
        }
        
        String getVersion(){
            return version;
        }
    }
    
    /**
     * Each constant maps to the literal key string used in requests. The enum name and the key
     * sometimes differ: QUICKFILE sends "quick_file", NEW_PASSWORD sends "newpassword" and
     * FEATURED_IMG sends "featured_image". Always build parameters with key(), never with name().
     */
    public enum API_FIELD {
        ACCESS_TOKEN("access_token"),
        SINCE_TIME("since_time"),
        SINCE("since"),
        N("n"),
        ID("id"),
        PERM_ID("perm_id"),
        EMAIL("email"),
        PASSWORD("password"),
        FILENAME("filename"),
        DESCRIPTION("description"),
        FEATURED_IMG_ID("featured_img_id"),
        USER_ID("user_id"),
        GROUP_ID("group_id"),
        COMPANY_ID("company_id"),
        NAME("name"),
        URL("url"),
        MESSAGE("message"),
        API("api"),
        DATA("data"),
        R("r"),
        CRM_SOURCE("crm_source"),
        LIMIT("limit"),
        SORT_BY("sort_by"),
        E("e"),
        MAC("mac"),
        TOKEN("token"),
        APPLICATION_KEY("application_key"),
        INCLUDE_HIDDEN("include_hidden"),
        AUTH_TYPE("auth_type"),
        
        GRANT_TYPE("grant_type"),
        CLIENT_SECRET("client_secret"),
        CLIENT_ID("client_id"),
        REFRESH_TOKEN("refresh_token"),
        LDAP_USERNAME("ldap_username"),
        
        LANG_CODE("lang_code"),
        
        CLIENT_VERSION("client_version"),
        CLIENT_PLATFORM("client_platform"),
        
        RATING("rating"),
        STORY_PERM_ID("story_perm_id"),
        
        IS_PRIVATE("is_private"),
        TAB_ID("tab_id"),
        FEATURED_IMG("featured_image"),
        HEIGHT("height"),
        WIDTH("width"),
        OPTION("option"),
        BRIDGE_VERSION("bridge_version"),
        OS("os"),
        FORM_FACTOR("form_factor"),
        MESSGAE_ID("message_id"),
        FILE_ID("file_id"),
        TO("to"),
        FILES("files"),
        ACTIONS("actions"),
        STATUS("status"),
        ARTICLE_ID("article_id"),
        /**
         * These two keys have no underscores, "lastrssid" and "feedid", unlike most keys here.
         */
        LAST_RSS_ID("lastrssid"),
        FEED_ID("feedid"),
        SEARCH("search"),
        COMMENT("comment"),
        REPLY_TO("reply_to"),
        COLLECTION_ID("collection_id"),
        FLAG_COMMENT("flag_comment"),
        ATTACHMENT_COUNT("attachment_count"),
        ATTACHMENTS("attachments"),
        NOTE("note"),
        SUBJECT("subject"),
        OPTIONAL_SHARES("optional_shares"),
        SHARE_STATUS("share_status"),
        SOURCE("source"),
        WATERMARK_OVERLAY("watermark_overlay"),
        CONVERT_SETTINGS("convert_settings"),
        CHANNEL_ID("channel_id"),
        CHANNEL("channel"),
        TITLE("title"),
        REVISION_ID("revision_id"),
        PROTECTED("protected"),
        SHARING("sharing"),
        EXPIRES_AT("expires_at"),
        PUBLISH_AT("publish_at"),
        CITRIX("citrix"),
        SEQUENCE("sequence"),
        FILECOUNT("filecount"),
        MOUNTED_FILES("mounted_files"),
        EXISTING_FILES("existing_files"),
        EVENTSTART("eventstart"),
        EVENTEND("eventend"),
        EVENTTITLE("eventtitle"),
        EVENTTIMEZONE("eventtimezone"),
        ANNOTATING("annotating"),
        HIGHLIGHT("highlight"),
        NOTIFY("notify"),
        QUICKFILE("quick_file"),
        QUICKLINK("quicklink"),
        QUICKLINK_URL("quicklink_url"),
        QUICKLINK_FALLBACK("quicklink_fallback"),
        LOCATION_CONSTRAINTS("location_constraints"),
        LOC_CONSTRAINTS_DATA("loc_constraints_data"),
        PRIORITY_ORDER("priority_order"),
        TAGS("tags"),
        CRM_COMPANY_IDS("crm_company_ids"),
        CRM_TASK_RELATED_TO("crm_task_related_to"),
        CRM_EMAILS("crm_emails"),          
        CRM_TASK_TYPE("crm_task_type"),
        EMAILS("emails"),
        MY_CHANNEL("my_channel"),
        TYPE("type"),
        DEVICE_ID("device_id"),
        NEW_PASSWORD("newpassword"),
        FIRST_NAME("first_name"),
        LAST_NAME("last_name"),
        STORY_COMMENTED_AUTHOR("story_commented_author"),
        STORY_COMMENTED_CONTRIBUTOR("story_commented_contributor"),
        STORY_CREATED_SUBSCRIBED("story_created_subscribed"),
        STORY_ANNOTATED_SUBSCRIBED("story_annotated_subscribed"),
        STORY_USER_SUBSCRIBED("story_user_subscribed"),
        SUBSCRIBED_CONTENT_ONLY("subscribed_content_only"),
        APPLE("apple"),
        FACEBOOK("facebook"),
        LINKEDIN("linkedin"),
        SKYPE("skype"),
        TWITTER("twitter"),
        CUSTOM1("custom1"),
        CUSTOM2("custom2"),
        PRIVATE_ACTIVITY("private_activity"),
        DELETE_PROFILE_PHOTO("delete_profile_photo"),
        JOB_TITLE("job_title"),
        PROFILE_PHOTO("profile_photo"),
        SYSTEM_PHOTO_ID("system_photo_id");
        
        
        private String key;
        
        API_FIELD(String key){
            this.key = key;
        }
        
        /**
         * BasicHubAPI uses this string directly as the map key. Indexed parameters append "[i]" to
         * it, for example "files[0]".
         */
        public String key(){
            return key;
        }
    }
    
    /**
     * Protected, so instances come only from subclasses; create returns the concrete BasicHubAPI.
     */
    protected HubAPI() {
    }
    
    /**
     * Implementations report how many files were actually recorded, which can be lower than the
     * list size, so callers should not assume one entry per list element.
     */
    public abstract int addFiles(API_FIELD fileTag, List<File> files);
    
    /**
     * Setters return the request itself for chaining. In BasicHubAPI, -1 means "do not set" and
     * nothing is stored.
     */
    public abstract HubAPI setInt(API_FIELD field, int value);
    
    public abstract HubAPI setFile(API_FIELD field, File file);

    /**
     * In BasicHubAPI, a null value is skipped rather than stored, so a key cannot be cleared by
     * setting it to null.
     */
    public abstract HubAPI setString(API_FIELD field, String value);
    
    public abstract HubAPI setBoolean(API_FIELD field, boolean value); 

    /**
     * Injects the executor used by execute. BasicHubAPI creates a default executor only when none
     * has been set at the time execute runs.
     */
    public abstract void setExecutor(RequestExecutor executor);
    
    /**
     * Takes a double. BasicHubAPI writes it in plain decimal form under since_time and skips -1,
     * NaN and infinity.
     */
    public abstract HubAPI setSinceTime(double value);
    
    public abstract HubAPI setId(int id);
    
    /**
     * Runs the request through its executor and returns the ApiResponse2 that the executor
     * produces.
     */
    public abstract ApiResponse2 execute();
    
    /**
     * In BasicHubAPI, this is the endpoint followed by every string parameter and the current
     * access token; file parameters are not included.
     */
    public abstract String buildUrl();
    
    /**
     * setApi is protected but reachable here because both classes share a package. No fields are
     * set, so for example create(API.GET_SPLASH).buildUrl() yields the base URL plus
     * "/api/2.00/get-splash", followed only by an access token if one exists.
     */
    public static HubAPI create(HubAPI.API api){
        BasicHubAPI mine = new BasicHubAPI();
        mine.setApi(api);
        return mine;
    }
}
