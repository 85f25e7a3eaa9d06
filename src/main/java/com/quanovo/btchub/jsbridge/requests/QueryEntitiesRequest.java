/*
 * Runs list queries for the page, one entity type per request, and returns the matching rows as a
 * typed RequestResult. The optional sortBy value is turned into a sort column by each type's
 * serializer and set on the shared QueryOptions. The parent id from getParentEntityId is then used
 * in one of three ways: Tab, Feed, User and Group reject any parent; File, Post, Channel and Story
 * check the parentEntityName/peid pair with checkParentEntity; Comment and Event pass the parent
 * id straight through without a name check.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.database.QueryOptions;
import com.quanovo.btchub.common.models.Channel;
import com.quanovo.btchub.common.models.Comment;
import com.quanovo.btchub.common.models.Feed;
import com.quanovo.btchub.common.models.Groups;
import com.quanovo.btchub.common.models.HubEvent;
import com.quanovo.btchub.common.models.HubTab;
import com.quanovo.btchub.common.models.Post;
import com.quanovo.btchub.common.models.Story;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;

import java.util.Map;

/** 
 * Query for entities in the database.
 */
public class QueryEntitiesRequest extends JsBridgeRequest {
		
	public QueryEntitiesRequest(String callbackId, Map<String, String> paramsMap, RequestType requestType, WebViewBridge bridge) {
		super(callbackId, paramsMap, requestType, bridge);
	}

	@Override
	public RequestResult executeRequest(Context context) throws JSBridgeException {
        // sortBy may be null. Each Serializer.toSortColumn call receives it unchanged.
        String sortBy = getOptionalParam("sortBy");
        QueryOptions options = getQueryOptions();
        RequestResult result;
        // -1 means no parent was given, and it is the only value the top-level-only types accept.
        final int peId = getParentEntityId();

        switch (getEntity()) {
            case Tab:
                // Any parent id other than -1 is rejected here before the query runs. For example,
                // peid 5 on a Tab query fails with UnsupportedEntityRelationship.
                if (peId == -1) {
                    options.orderBy = HubTab.Serializer.toSortColumn(sortBy);
                    result = new RequestResult(HubTab.class, HubDataAccess.getInstance().getTabs(options));
                } else {
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntityRelationship, "peid specified but not allowed: " + peId);
                }
                break;
            // File queries take a story as parent. checkParentEntity only checks the parameters,
            // and peId itself is passed to getFiles.
            case File:
                options.orderBy = HubFile.Serializer.toSortColumn(sortBy);
                checkParentEntity("story");
                result = new RequestResult(HubFile.class, HubDataAccess.getInstance().getFiles(peId, -1, options));
                break;

            case Feed:
                if (peId == -1) {
                    options.orderBy = Feed.Serializer.toSortColumn(sortBy);
                    result = new RequestResult(Feed.class, HubDataAccess.getInstance().getFeeds(options));
                } else {
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntityRelationship, "peid specified but not allowed: " + peId);
                }
                break;
            case Post:
                options.orderBy = Post.Serializer.toSortColumn(sortBy);
                checkParentEntity("feed");
                result = new RequestResult(Post.class, HubDataAccess.getInstance().getPosts(peId, options));
                break;
            case User:
                if (peId == -1) {
                    options.orderBy = User.Serializer.toSortColumn(sortBy);
                    result = new RequestResult(User.class, HubDataAccess.getInstance().getUsers(options));
                } else {
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntityRelationship, "peid specified but not allowed: " + peId);
                }
                break;
            // Channel is the only type with two queries. With no parent it returns all channels;
            // with a tab id it returns that tab's channels.
            case Channel:
                options.orderBy = Channel.Serializer.toSortColumn(sortBy);
                checkParentEntity("tab");
                if (peId == -1) {
                    result = new RequestResult(Channel.class, HubDataAccess.getInstance().getAllChannels(options));
                } else {
                    result = new RequestResult(Channel.class, HubDataAccess.getInstance().getChannels(peId, true, options));
                }
                break;
            case Group:
                if (peId == -1) {
                    options.orderBy = Groups.Serializer.toSortColumn(sortBy);
                    result = new RequestResult(Groups.class, HubDataAccess.getInstance().getGroups(options));
                } else {
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntityRelationship, "peid specified but not allowed: " + peId);
                }
                break;
            case Story:
                options.orderBy = Story.Serializer.toSortColumn(sortBy);
                checkParentEntity("channel");
                result = new RequestResult(Story.class, HubDataAccess.getInstance().getStoriesForChannel(peId, options));
                break;
            // Comment and Event skip checkParentEntity, so any parentEntityName is not checked for
            // these two types.
            case Comment:
                options.orderBy = Comment.Serializer.toSortColumn(sortBy);
                result = new RequestResult(Comment.class, HubDataAccess.getInstance().getComments(peId, options));
                break;
            case Event:
                options.orderBy = HubEvent.Serializer.toSortColumn(sortBy);
                result = new RequestResult(HubEvent.class, HubDataAccess.getInstance().getEvents(peId, options));
                break;
            default:
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, "" + getEntity());
        }

        return result;
	}

    /**
     * Checks only that the request's parent parameters fit together and name the expected type; it
     * does not read or check the numeric parent id used by the caller.
     */
    private void checkParentEntity (String expected) throws JSBridgeException {
        String peName = getOptionalParam("parentEntityName");
        String peId;

        // A parent name makes peid mandatory, so parentEntityName "story" without peid fails in
        // getRequiredParam.
        if (peName != null) {
            //make sure peid is available too
            peId = getRequiredParam("peid");
        } else {
            peId = getOptionalParam("peid");

            // A peid with no parentEntityName is reported as a missing parentEntityName, not as a
            // bad peid.
            if (peId != null) {
                //if no name: peid param is not allowed
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorMissingParameter, "parentEntityName");
            }
        }

        // The match ignores case, so "Story" and "STORY" both pass for expected "story", while
        // "channel" fails.
        if (peName != null && !expected.equalsIgnoreCase(peName)) {
            throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntityRelationship, "Invalid parentEntityName: " + peName + ", expected " + expected);
        }
    }
}
