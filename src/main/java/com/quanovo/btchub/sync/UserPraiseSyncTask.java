/*
 * Fetches praises since the given time and writes them to the content provider as update
 * operations. sync reads the "praises" array from the JSON body and hands the parsed list to
 * storePraises, which checks both user references against the local user ids. An unknown praiser
 * is logged and cleared but the praise is kept. A praise for an unknown user is logged and
 * dropped. JSON errors carry the response into the SyncException.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.User;
import com.quanovo.btchub.common.models.UserPraise;
import com.quanovo.btchub.common.utils.FieldErrorLogger;
import com.quanovo.btchub.common.utils.QueryUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPraiseSyncTask extends SyncTask
{
    @Override
    public String getPrefKey()
    {
        return "server_time_get_user_praises";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        return auth.getUpdates().getUserPraises();
    }

    @Override
    public ApiResponse2 sync(double time) throws SyncException
    {
        ApiResponse2 result = null;

        try
        {
            result = HubAPI.create(HubAPI.API.GET_USER_PRAISES).setSinceTime(time).execute();

            if (result.isSuccess())
            {
                // A body that is not a JSON object, or that lacks a "praises" array, throws
                // JSONException.
                storePraises(JsonParser2.parseUserPraises(new JSONObject(result.getBody()).getJSONArray("praises")));
            }

            return result;
        }
        catch (JSONException e)
        {
            throw new SyncException(e, result);
        }
    }

    private void storePraises(List<UserPraise> praises) throws SyncException
    {
        // This one ContentValues object is refilled for each praise.
        ContentValues cv = new ContentValues(7);

        ArrayList<ContentProviderOperation> ops = Lists.newArrayList();

        Set<Integer> userIds = QueryUtils.queryIdSet(User.UserUris.URI, null, null, null, null);

        for (UserPraise praise : praises)
        {
            // A praisedBy of 0 skips the check, so only a non-zero praiser missing locally is
            // logged and cleared.
            if (praise.getPraisedBy() != 0 && !userIds.contains(praise.getPraisedBy()))
            {
                FieldErrorLogger.logFieldError("praise", praise.getId(), "praisedBy", praise.getPraisedBy());

                praise.clearPraisedBy();
            }

            // The user check runs after any clearing, so a praise with an unknown praiser is still
            // stored when its user is known.
            if (userIds.contains(praise.getUserId()))
            {
                praise.toContentValues(cv);

                ops.add(ContentProviderOperation.newUpdate(UserPraise.UserPraiseContract.URI).withValues(cv).build());
            }
            else
            {
                FieldErrorLogger.logFieldError("praise", praise.getId(), "userId", praise.getUserId());
            }
        }

        try
        {
            logBatchResults("PRAISE", praises, App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", ops));
        }
        catch (RemoteException e)
        {
            throw new SyncException(e);
        }
        catch (OperationApplicationException e)
        {
            throw new SyncException(e);
        }
    }
}
