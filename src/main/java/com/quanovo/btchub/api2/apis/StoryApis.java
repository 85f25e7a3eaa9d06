/*
 * Builds requests that act on stories and their comments: commenting, favourites, subscribing,
 * rating, sharing, copying, moving and deleting. Most factories chain setters on a fresh request.
 * createStoryBundle instead returns an AddStoryAPI built from channel, title and message, and
 * shareStory adds its optional fields one at a time. None of them sends anything, so callers run
 * the returned request.
 */
package com.quanovo.btchub.api2.apis;

import java.util.ArrayList;

public class StoryApis
{
    public static HubAPI addComment(int permId, String comment, int replyTo)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.ADD_COMMENT)
                .setInt(HubAPI.API_FIELD.PERM_ID, permId)
                .setString(HubAPI.API_FIELD.COMMENT, comment)
                .setInt(HubAPI.API_FIELD.REPLY_TO, replyTo);
    }

    /**
     * The first argument is sent as PERM_ID and the second as COLLECTION_ID.
     */
    public static HubAPI addStoryFavourite(int isStory, int id)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.ADD_STORY_FAVOURITE)
                .setInt(HubAPI.API_FIELD.PERM_ID, isStory)
                .setInt(HubAPI.API_FIELD.COLLECTION_ID, id);
    }

    public static HubAPI removeStoryFavourite(int isStory)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.REMOVE_STORY_FAVOURITE)
                .setInt(HubAPI.API_FIELD.PERM_ID, isStory);
    }

    public static AddStoryAPI createStoryBundle(int channelId, String title, String message)
    {
        return new AddStoryAPI(channelId, title, message);
    }



    /**
     * The story id goes in through setId rather than PERM_ID, and the reason is sent as
     * FLAG_COMMENT.
     */
    public static HubAPI deleteStory(int permId, String flagReason)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.DELETE_STORY)
                .setId(permId)
                .setString(HubAPI.API_FIELD.FLAG_COMMENT, flagReason);
    }

    public static HubAPI deleteComment(int commentId)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.DELETE_COMMENT)
                .setId(commentId);
    }

    public static HubAPI getStory()
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.GET_STORY);
    }

    /**
     * The like flag becomes a rating string: true sends "5" and false sends "0".
     */
    public static HubAPI rateStory(int revisionId, boolean like)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.RATE_STORY)
                .setInt(HubAPI.API_FIELD.REVISION_ID, revisionId)
                .setString(HubAPI.API_FIELD.RATING, like? "5" : "0");
    }

    /**
     * The revision id and the recipient string are always sent; every other field is added only
     * when it has a value.
     */
    public static HubAPI shareStory(int revisionId, String emails, ArrayList<String> extras, String subject, String note, String crmEmails, String crmCompanyIds, String crmTaskType, String relatedTo)
    {
        HubAPI api =  new BasicHubAPI()
                .setApi(HubAPI.API.SERVER_SHARE)
                .setInt(HubAPI.API_FIELD.REVISION_ID, revisionId)
                .setString(HubAPI.API_FIELD.EMAILS, emails);
        // Subject, note, CRM task type and related-to are skipped only when null, so an empty
        // string is still sent.
        if(subject != null)
        {
            api.setString(HubAPI.API_FIELD.SUBJECT, subject);
        }
        if(note != null)
        {
            api.setString(HubAPI.API_FIELD.NOTE, note);
        }
        // extras must not be null, because its size is read straight away; an empty list adds no
        // field.
        if(extras.size() > 0)
        {
            // Each entry gets a trailing semicolon, so ["a", "b"] becomes "a;b;".
            String optional = "";
            for(String e : extras)
            {
                optional += e +";";
            }
            api.setString(HubAPI.API_FIELD.OPTIONAL_SHARES, optional);
        }
        // CRM emails and company ids are left out both when null and when empty, unlike the fields
        // above.
        if(crmEmails != null && crmEmails.length()>0)
        {
            api.setString(HubAPI.API_FIELD.CRM_EMAILS, crmEmails);
        }
        if(crmCompanyIds != null && crmCompanyIds.length()>0)
        {
            api.setString(HubAPI.API_FIELD.CRM_COMPANY_IDS, crmCompanyIds);
        }
        if(crmTaskType != null)
        {
            api.setString(HubAPI.API_FIELD.CRM_TASK_TYPE, crmTaskType);
        }
        if(relatedTo != null)
        {
            api.setString(HubAPI.API_FIELD.CRM_TASK_RELATED_TO, relatedTo);
        }
        return api;
    }

    public static HubAPI subscribeToStory(int permId)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.SUBSCRIBE_TO_STORY)
                .setInt(HubAPI.API_FIELD.PERM_ID, permId);
    }

    public static HubAPI unsubscribeFromStory(int permId)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.UNSUBSCRIBE_TO_STORY)
                .setInt(HubAPI.API_FIELD.PERM_ID, permId);
    }

    public static HubAPI copyStory(int revisionId, int channel)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.COPY_STORY)
                .setInt(HubAPI.API_FIELD.REVISION_ID, revisionId)
                .setInt(HubAPI.API_FIELD.CHANNEL, channel);
    }

    public static HubAPI moveStory(int revisionId, int channel)
    {
        return new BasicHubAPI()
                .setApi(HubAPI.API.MOVE_STORY)
                .setInt(HubAPI.API_FIELD.REVISION_ID, revisionId)
                .setInt(HubAPI.API_FIELD.CHANNEL, channel);
    }
}
