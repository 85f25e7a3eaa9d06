/*
 * Downloads the user's interaction history since the last sync and stores it locally, keeping at
 * most 10000 rows. isDue runs the task when it was built as forced or when more than a day has
 * passed since the last sync. sync requests up to 10000 actions for the company stored in
 * preferences. storeActions inserts only actions whose user id exists in the local user table and
 * logs the rest. After the insert, rows beyond the newest 10000 by recorded time are deleted.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.InteractionApis;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.HubAction;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.preferences.UserPreferences;
import com.quanovo.btchub.common.utils.FieldErrorLogger;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class UserHistorySyncTask extends SyncTask
{
    @SuppressWarnings("unused")
    private static final String TAG = UserHistorySyncTask.class.getSimpleName();

    /**
     * Set only by a constructor; true makes isDue report due whatever the last sync time.
     */
    private final boolean forced;

    public UserHistorySyncTask()
    {
        this.forced = false;
    }

    public UserHistorySyncTask(boolean forced)
    {
        this.forced = forced;
    }

    @Override
    public String getPrefKey()
    {
        return "server_time_get_user_history";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        // Elapsed time is in seconds: with the last sync at 1000 and now at 87401, 86401 > 86400
        // so the task is due; at exactly 86400 seconds it is not.
        return forced || (System.currentTimeMillis() / 1000L) - getLastSyncTime() > 86400L;
    }

    @Override
    public ApiResponse2 sync(double time) throws SyncException
    {
        ApiResponse2 result = InteractionApis.getUserHistory().withCompanyId(UserPreferences.getCompanyId()).since(time).withCount(10000).execute();

        if (result.isSuccess())
        {
            storeActions(JsonParser2.parseHubActions(result.getBody(), false));
        }

        return result;
    }

    private void storeActions(List<HubAction> actions) throws SyncException
    {
        // Local user ids are read once up front, so each action is checked against a set rather
        // than by its own query.
        Set<Integer> userIds = QueryUtils.queryIdSet(User.UserUris.URI, null, null, null, null);

        ContentValues cv = new ContentValues(6);

        ArrayList<ContentProviderOperation> dbOps = Lists.newArrayList();

        for (HubAction action : actions)
        {
            if (userIds.contains(action.getUserId()))
            {
                action.toContentValues(cv);

                dbOps.add(ContentProviderOperation.newInsert(HubAction.HubActionUris.URI).withValues(cv).build());
            }
            else
            {
                FieldErrorLogger.logFieldError("user history action", action.getResolvedActionId(), "userId", action.getUserId());
            }
        }

        try
        {
            logBatchResults("HISTORY", actions, App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", dbOps));
        }
        catch (RemoteException e)
        {
            e.printStackTrace();

            // A failed batch throws before the trimming delete below, so rows are only trimmed
            // after a successful insert.
            throw new SyncException(e);
        }
        catch (OperationApplicationException e)
        {
            e.printStackTrace();

            throw new SyncException(e);
        }

        // keep only the most recent history entries
        App.getContext().getContentResolver().delete(HubAction.HubActionUris.URI,
                "_id NOT IN ( SELECT _id FROM actions_history ORDER BY time_recorded DESC LIMIT 10000 )", null);
    }
}
