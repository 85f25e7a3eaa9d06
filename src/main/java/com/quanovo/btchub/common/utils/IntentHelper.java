package com.quanovo.btchub.common.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import com.quanovo.btchub.common.dialogs.ChooserDialog;
import com.quanovo.btchub.fileviewer.WebActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the view intents the app offers for files and links, and the chooser over them.
 */
public class IntentHelper {

    /**
     * An in-app intent when activityClass is given (or one limited to preferredPackage), otherwise
     * an intent for any app; the chooser variant lets that app read the data. sharable goes to the
     * viewer as its "sharable" extra, -1 leaves it out.
     */
    public static Intent buildViewIntent(Context context, Class activityClass, String preferredPackage, String mimeType,
                                         Uri data, int sharable, boolean chooserVariant, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (activityClass != null) {
            intent.setClass(context, activityClass);
        } else if (preferredPackage != null) {
            intent.setPackage(preferredPackage);
        }
        if (data != null && mimeType != null) {
            intent.setDataAndType(data, mimeType);
        } else if (data != null) {
            intent.setData(data);
        } else if (mimeType != null) {
            intent.setType(mimeType);
        }
        if (chooserVariant) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (sharable != -1) {
            intent.putExtra("sharable", sharable);
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    /**
     * The in-app web view for the link and, when includeExternal, any other app that views it.
     * Null when there is no link.
     */
    public static ArrayList<Intent> buildIntentsForUrl(Context context, String url, int sharingMask, int id,
                                                       int revisionId, String title, boolean includeExternal) {
        if (DateTextFormatter.isEmpty(url)) {
            return null;
        }
        Uri uri = Uri.parse(url.trim());
        ArrayList<Intent> intents = new ArrayList<>();
        Intent webIntent = new Intent(Intent.ACTION_VIEW, uri, context, WebActivity.class);
        webIntent.putExtra("sharable", sharingMask);
        if (title != null) {
            webIntent.putExtra("title", title);
        }
        if (id != -1) {
            webIntent.putExtra("story_id", id);
        }
        if (revisionId != -1) {
            webIntent.putExtra("story_revision_id", revisionId);
        }
        intents.add(webIntent);
        if (includeExternal) {
            intents.add(new Intent(Intent.ACTION_VIEW, uri));
        }
        return intents;
    }

    public static void setFlagsForAll(List<Intent> intents, int flags) {
        for (Intent intent : intents) {
            intent.setFlags(flags);
        }
    }

    public static List<ResolveInfo> queryActivities(Context context, Intent intent) {
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }

    public static ChooserDialog createChooserDialogForIntent(Context context, Intent intent, ChooserDialog.IntentStarter starter,
                                                             int requestCode, String title) {
        return createChooserDialog(context, Collections.singletonList(intent), starter, requestCode, title);
    }

    public static ChooserDialog createChooserDialog(Context context, List<Intent> intents, ChooserDialog.IntentStarter starter,
                                                    int requestCode, String title) {
        ChooserDialog chooserDialog = new ChooserDialog(context, intents, requestCode);
        chooserDialog.setOnItemClickListener(starter);
        if (title != null) {
            chooserDialog.setTitle(title);
        }
        return chooserDialog;
    }
}
