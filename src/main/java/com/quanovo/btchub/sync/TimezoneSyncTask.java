/*
 * Downloads the timezone list and inserts it into the content provider. On success, storeTimezones
 * rewrites the body into a JSON array when needed, parses it and applies one insert per timezone
 * in a single batch. isDue returns false for every auth, so this task is never due by its own
 * check.
 */
package com.quanovo.btchub.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.os.RemoteException;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.TimezoneApis;
import com.quanovo.btchub.common.json.JsonParser2;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.models.HubTimezone;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

public class TimezoneSyncTask extends SyncTask
{
    @SuppressWarnings("unused")
    private static final String TAG = TimezoneSyncTask.class.getSimpleName();

    public TimezoneSyncTask()
    {

    }

    @Override
    public String getPrefKey()
    {
        return "server_time_get_timezones";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        return false;
    }

    @Override
    public ApiResponse2 sync(double time) throws SyncException
    {
        ApiResponse2 result = TimezoneApis.getTimezones().execute();

        if (result.isSuccess())
        {
            storeTimezones(result);
        }

        return result;
    }

    private void storeTimezones(ApiResponse2 result) throws SyncException
    {
        try
        {
            String jsonString = result.getBody();

            // convert an object of name/description pairs into an array of objects
            if (!jsonString.contains("["))
            {
                // Each pair is first wrapped in @ and angle-bracket placeholders so the brace swap
                // cannot touch the new objects: {"UTC":"Coordinated"} becomes
                // {<"tz"@"UTC","description"@"Coordinated">}, then [<…>], then finally
                // [{"tz":"UTC","description":"Coordinated"}].
                jsonString = jsonString.replaceAll("\"(.*?)\":\"(.*?)\"", "<\"tz\"@\"$1\",\"description\"@\"$2\"\\>").replaceAll("\\{", "\\[")
                        .replaceAll("\\}", "\\]").replaceAll("@", ":").replaceAll("\\<", "\\{").replaceAll("\\>", "\\}");
            }

            List<HubTimezone> timezones = JsonParser2.parseTimezones(jsonString);

            // A null parse result skips the batch, and sync still returns the successful response.
            if (timezones != null)
            {
                ArrayList<ContentProviderOperation> dbOps = Lists.newArrayList();

                ContentValues dbCV = new ContentValues(3);

                if (timezones.size() > 0)
                {
                    for (HubTimezone timezone : timezones)
                    {
                        timezone.toContentValues(dbCV);

                        // Rows are inserted rather than updated, so every successful run adds one
                        // insert per parsed timezone.
                        dbOps.add(ContentProviderOperation.newInsert(HubTimezone.HubTimezoneUris.URI).withValues(dbCV).build());
                    }
                }

                logBatchResults("TIMEZONES", timezones, App.getContext().getContentResolver().applyBatch("com.quanovo.thehub.provider", dbOps));
            }
        }
        catch (OperationApplicationException e)
        {
            // Provider failures carry the response into the SyncException.
            throw new SyncException(e, result);
        }
        catch (RemoteException e)
        {
            throw new SyncException(e, result);
        }
    }
}
