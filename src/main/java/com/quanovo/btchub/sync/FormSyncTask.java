/*
 * Uploads each form waiting in the pending-upload directory, where each subdirectory holds one
 * form's formData.json plus any attachments. isDue only checks that the directory has entries, and
 * sync posts each one in turn, deleting the subdirectory once the server accepts it or answers
 * with code 4. A read failure is logged and the loop moves on to the next form. sync always
 * returns a success response, whatever happened to the individual uploads.
 */
package com.quanovo.btchub.sync;

import com.quanovo.btchub.App;
import com.quanovo.btchub.api2.ApiResponse2;
import com.quanovo.btchub.api2.apis.FormApis;
import com.quanovo.btchub.api2.apis.HubAPI;
import com.quanovo.btchub.common.models.Auth;
import com.quanovo.btchub.common.network.ApiErrorHandler;
import com.quanovo.btchub.common.utils.FileUtils;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class FormSyncTask extends SyncTask
{
    @Override
    String getPrefKey()
    {
        return "forms";
    }

    @Override
    public boolean isDue(Auth auth)
    {
        File[] dirs = FileUtils.getPendingUploadDir().listFiles();

        return dirs != null && dirs.length > 0;
    }

    @Override
    public ApiResponse2 sync(double time)
    {
        File[] dirs = FileUtils.getPendingUploadDir().listFiles();

        if (dirs != null)
        {
            for (File dir : dirs)
            {
                try
                {
                    HubAPI api = FormApis.submitForm(FileUtils.readText(new File(dir, "formData.json")));

                    // attach files
                    List<File> files = new LinkedList<>();

                    // Every file except formData.json is sent as an attachment, so a form with
                    // only its JSON goes up with an empty file list.
                    for (File file : dir.listFiles())
                    {
                        if (!"formData.json".equals(file.getName()))
                        {
                            files.add(file);
                        }
                    }

                    api.addFiles(HubAPI.API_FIELD.FILES, files);

                    ApiResponse2 result = api.execute();

                    if (result.isSuccess())
                    {
                        FileUtils.deleteRecursively(dir);
                    }
                    else if (result.getCode() == 4)
                    {
                        // the form data was already transmitted
                        FileUtils.deleteRecursively(dir);

                        Crashlytics.logException(new IllegalArgumentException("DATA_ALREADY_TRANSMITTED"));
                    }
                    else
                    {
                        // The directory is kept on any other error, so the form is tried again on
                        // a later run.
                        ApiErrorHandler.getErrorMessage(App.getContext(), result);
                    }
                }
                catch (IOException e)
                {
                    Crashlytics.logException(e);
                }
            }
        }

        return ApiResponse2.ofSuccess();
    }
}
