/*
 * Collects the parameters for a story-creation request. The constructor fixes the request type and
 * the three required values, and each further method records one optional field and returns the
 * same object, so calls can be chained before execute. Every setter hands off to the parent
 * class's generic storage, so the parent's skipping rules apply here too: an int of -1 or a null
 * string is not recorded. The indexed methods build bracketed keys such as "files[0]", and the
 * same index can be used across the per-file methods.
 */
package com.quanovo.btchub.api2.apis;

import java.io.File;

public class AddStoryAPI extends BasicHubAPI {
    
    /**
     * The values are stored at once, so a channel_id of -1 or a null title or message leaves that
     * key out of the request entirely.
     */
    public AddStoryAPI(int channel_id, String title, String message) {
        setApi(HubAPI.API.ADD_STORY)
        .setInt(HubAPI.API_FIELD.CHANNEL_ID, channel_id)
        .setString(HubAPI.API_FIELD.TITLE, title)
        .setString(HubAPI.API_FIELD.MESSAGE, message);
    }
    
    /**
     * The cast holds because setInt returns this, and this object is an AddStoryAPI; the same
     * reasoning covers every cast below.
     */
    public AddStoryAPI setRevisionId(int revisionId){
        return (AddStoryAPI) setInt(HubAPI.API_FIELD.REVISION_ID , revisionId);
    }

    public AddStoryAPI setSharing(int sharing){
        return (AddStoryAPI)  setInt(HubAPI.API_FIELD.SHARING, sharing);
    }
    
    public AddStoryAPI setProtected(boolean isProtected){
        return (AddStoryAPI)  setBoolean(HubAPI.API_FIELD.PROTECTED , isProtected);
    }
    
    public AddStoryAPI setExpiresAt(int expiresAt){
        return (AddStoryAPI)  setInt(HubAPI.API_FIELD.EXPIRES_AT, expiresAt);
    }
    
    public AddStoryAPI setPublishAt(int publishAt){
        return (AddStoryAPI)   setInt(HubAPI.API_FIELD.PUBLISH_AT, publishAt);
    }
    
    
    public AddStoryAPI setCitrix(int citrix){
        return (AddStoryAPI)  setInt(HubAPI.API_FIELD.CITRIX, citrix);
    }
    
    public AddStoryAPI setExistingFiles(String files){
        return (AddStoryAPI)  setString(HubAPI.API_FIELD.EXISTING_FILES, files);
    }
    
    /**
     * The key is the field key plus the index, so index 2 gives "files[2]". Reusing an index
     * replaces the earlier file in the map, because the map keeps one value per key.
     */
    public AddStoryAPI addFileAt(int i, File file){
        return (AddStoryAPI)   putFile(HubAPI.API_FIELD.FILES.key() +"["+i+"]" ,file);
    }
    
    /**
     * Uses the same bracketed form as addFileAt, so index 0 yields "watermark_overlay[0]". An
     * enabled value of -1 is skipped like any other int.
     */
    public AddStoryAPI setWatermarkOverlay(int i, int enabled){
        return (AddStoryAPI)   putInt(HubAPI.API_FIELD.WATERMARK_OVERLAY.key() +"["+i+"]" ,enabled);
    }
    
    /**
     * The key prefix is written literally rather than taken from the field enum, giving keys such
     * as "server_share_files[1]". A null id is not stored.
     */
    public AddStoryAPI addServerShareFile(int i, String serverShareFileId){
        return (AddStoryAPI)   putString("server_share_files" + "[" + i + "]", serverShareFileId);
    }
    
    /**
     * Takes a boxed Integer so that null means "not set". putInteger skips only null, so unlike
     * the int setters a value of -1 is stored here.
     */
    public AddStoryAPI setConvertSetting(int i, Integer key){
        return (AddStoryAPI)   putInteger(HubAPI.API_FIELD.CONVERT_SETTINGS.key() +"["+i+"]" ,key);
        
    }
    
    public AddStoryAPI setFileCount(int filecount){
        return (AddStoryAPI)   setInt(HubAPI.API_FIELD.FILECOUNT, filecount);
    }
    
    public AddStoryAPI setFeaturedImageId(int featuredImageId){
        return (AddStoryAPI)   setInt(HubAPI.API_FIELD.FEATURED_IMG_ID, featuredImageId);
    }
    
    public AddStoryAPI setHighlight(boolean highlight){
        return (AddStoryAPI)   setBoolean(HubAPI.API_FIELD.HIGHLIGHT, highlight);
    }
    
    public AddStoryAPI setNotify(int notify){
        return (AddStoryAPI)   setInt(HubAPI.API_FIELD.NOTIFY, notify);
    }
    
    public AddStoryAPI setAnnotating(boolean annotating){
        return (AddStoryAPI)   setBoolean(HubAPI.API_FIELD.ANNOTATING, annotating);
    }
    
    /**
     * Sets all four event values in one chain. Each value is skipped on its own when null, so
     * passing null for the time zone still records the other three.
     */
    public AddStoryAPI setEvent(String eventstart, String eventend, String eventtitle, String eventTimeZone){
        return (AddStoryAPI)   setString(HubAPI.API_FIELD.EVENTSTART, eventstart).
                setString(HubAPI.API_FIELD.EVENTEND, eventend).
                setString(HubAPI.API_FIELD.EVENTTITLE, eventtitle).
                setString(HubAPI.API_FIELD.EVENTTIMEZONE, eventTimeZone);
    }
    
    public AddStoryAPI setQuickFile(boolean quickFile){
        return (AddStoryAPI)   setBoolean(HubAPI.API_FIELD.QUICKFILE, quickFile);
    }
    
    public AddStoryAPI setQuickLink(boolean quickLink){
        return (AddStoryAPI)   setBoolean(HubAPI.API_FIELD.QUICKLINK, quickLink);
    }
    
    public AddStoryAPI setQuickLinkUrl(String quickLinkUrl){
        return (AddStoryAPI)   setString(HubAPI.API_FIELD.QUICKLINK_URL, quickLinkUrl);
    }
    
    public AddStoryAPI setQuickLinkFallback(String quickLinkFallback){
        return (AddStoryAPI)   setString(HubAPI.API_FIELD.QUICKLINK_FALLBACK, quickLinkFallback);
    }
    
    public AddStoryAPI setLocationConstraints(boolean locationConstraints){
        return (AddStoryAPI)   setBoolean(HubAPI.API_FIELD.LOCATION_CONSTRAINTS, locationConstraints);
    }
    
    public AddStoryAPI setLocConstraintsData(String locConstraintsData){
        return (AddStoryAPI)   setString(HubAPI.API_FIELD.LOC_CONSTRAINTS_DATA, locConstraintsData);
    }
    
    public AddStoryAPI setPriorityOrder(int priorityOrder){
        return (AddStoryAPI)   setInt(HubAPI.API_FIELD.PRIORITY_ORDER, priorityOrder);
    }
    
    public AddStoryAPI setTags(String tags){
        return (AddStoryAPI)   setString(HubAPI.API_FIELD.TAGS, tags);
    }
}
