/*
 * Checks whether a hub action still points at something that exists, and opens its target. Both
 * methods map the action string to an ActionType and branch on its super type. isActionResolvable
 * asks HubDataAccess whether the resolved id exists. openAction sends the same resolved id to the
 * channel, story, file or user screen.
 */
package com.quanovo.btchub.people;

import android.app.Activity;

import com.quanovo.btchub.channels.ChannelActions;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.FileOpener;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.story.StoryOpener;

public class ActionHelper {
    /**
     * Returns false when the action string maps to no type. For content super types the result is
     * whether the data store holds the resolved id. Any other super type falls back to the type's
     * isActiveAction flag.
     */
    public static boolean isActionResolvable(HubAction action) {
        boolean result = false;

        HubAction.ActionType actionType = HubAction.getActionType(action.action);

        if (actionType == null) {
            return result;
        }

        switch (actionType.actionSuperType) {
            case TAB:
                result = HubDataAccess.getInstance().tabExists(action.getResolvedActionId());
                break;
            case GROUP:
                result = HubDataAccess.getInstance().groupExists(action.getResolvedActionId());
                break;
            case CHANNEL:
                result = HubDataAccess.getInstance().channelExists(action.getResolvedActionId());
                break;
            case STORY:
                result = HubDataAccess.getInstance().storyExists(action.getResolvedActionId());
                break;
            case FILE:
            // Annotations are checked as files, against the same resolved id.
            case ANNOTATION:
                result = HubDataAccess.getInstance().fileExists(action.getResolvedActionId());
                break;
            case USER:
                result = HubDataAccess.getInstance().userExists(action.getResolvedActionId());
                break;
            default:
                result = actionType.isActiveAction;
        }

        return result;
    }

    /**
     * Does nothing unless isObjectAlive() holds and the type is known. TAB, GROUP and any other
     * super type match no case and open nothing.
     */
    public static void openAction(HubAction action, Activity activity) {
        if (action.isObjectAlive()) {
            HubAction.ActionType actionType = HubAction.getActionType(action.action);
            if (actionType != null) {
                switch (actionType.actionSuperType) {
                    case CHANNEL:
                        ChannelActions.launchChannelInfo(activity, action.getResolvedActionId(), action.title);
                        break;
                    case STORY:
                        new StoryOpener(action.getResolvedActionId(), activity).openStory();
                        break;
                    case FILE:
                    case ANNOTATION:
                        // Annotation actions open the same hub file lookup as file actions.
                        FileOpener.forHubFile(HubDataAccess.getInstance().getHubFile(action.getResolvedActionId())).openFile(activity, true, true);
                        break;
                    case USER:
                        PeopleHelper.startUserActivity(activity, action.getResolvedActionId());
                        break;
                }
            }
        }
    }
}
