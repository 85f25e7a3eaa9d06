/*
 * Opens a single tab, channel, story, file, feed, post or user in the app, chosen by the request's
 * entity type and the integer "id" parameter. Except for files, each branch first confirms the
 * object exists in HubDataAccess, by an exists check or a non-null lookup, and only then hands the
 * id or loaded model to the matching launcher. Otherwise it throws an object-not-found error
 * carrying the id. Files must already be downloaded.
 */
package com.quanovo.btchub.jsbridge.requests;

import android.content.Context;

import com.quanovo.btchub.channels.ChannelActions;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.feeds.FeedNavigator;
import com.quanovo.btchub.jsbridge.ErrorManager;
import com.quanovo.btchub.jsbridge.JSBridgeException;
import com.quanovo.btchub.jsbridge.RequestResult;
import com.quanovo.btchub.jsbridge.WebViewBridge;
import com.quanovo.btchub.mainactivity.MainActivityLauncher;
import com.quanovo.btchub.people.PeopleHelper;
import com.quanovo.btchub.story.StoryOpener;

import java.util.Map;

public class OpenEntityRequest extends JsBridgeRequest {

    public OpenEntityRequest(String requestId, Map<String, String> params, RequestType requestType, WebViewBridge bridge) {
        super(requestId, params, requestType, bridge);
    }

    /**
     * Executes this request.
     * @return The request result.
     */
    @Override
    public RequestResult executeRequest(Context context) throws JSBridgeException {
        // fetch the id
        final int id = getIntParam("id");
        // fetch the entity based on type.
        switch(getEntity()) {
            case Tab:
                //get tab
                if(HubDataAccess.getInstance().tabExists(id)){
                    MainActivityLauncher.openTab(id, context);
                }else{
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
                }
                break;
            case Channel:
                //get channel
                if(HubDataAccess.getInstance().channelExists(id)){
                    ChannelActions.launchChannelInfo(context,id,null);
                }else{
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
                }
                break;
            case Story:
                //get story
                int storyId = resolveStoryId(id);
                if(HubDataAccess.getInstance().storyExists(storyId)){
                    StoryOpener.launchStory(context,HubDataAccess.getInstance().getStory(storyId));
                }else{
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
                }
                break;
            case File:
                //get file
                HubFile f = getFileById(id);
                if(f.isDownloaded()){
                    FileOpener.forHubFile(f).openFile(context, false, false);
                }
                else{
                    // The message names the file without its extension rather than giving the id.
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorFileNotDownloaded, "File " + f.getNameWithoutExtension() + " not yet downloaded.");
                }
                break;
            case Feed:
                //get feed
                if (HubDataAccess.getInstance().getFeed(id) != null){
                    FeedNavigator.openFeed(id, context);
                }
                else{
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
                }
                break;
            case Post:
                //get post
                if (HubDataAccess.getInstance().getPost(id) != null) {
                    FeedNavigator.openPost(id, context);
                } else {
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
                }
                break;
            case User:
                //get user
                if(HubDataAccess.getInstance().userExists(id)){
                    PeopleHelper.startUserActivity(context,id);
                } else{
                    throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorObjectNotFound, "id: " + id);
                }
                break;
            // Any entity without a branch above is rejected as unsupported, with its string form
            // as the message.
            default:
                throw new JSBridgeException(ErrorManager.ErrorType.BTCJSAPIRequestErrorUnsupportedEntity, "" + getEntity());
        }
        // Reached only after a launcher call, because every failure path above throws first.
        return successResult();
    }
}
