/*
 * Builds and launches Android intents for sharing text, email and files, routing each one through
 * IntentHelper's chooser, and starts ShareActivity with story and file extras. Two AsyncTasks
 * prepare email attachments off the main thread. Each locks the calling activity through its
 * LockListener in onPreExecute, resolves the files in the background, then unlocks and opens the
 * email chooser in onPostExecute. EmailShareTask attaches each file separately and swaps btc files
 * for their source files. EmailZipShareTask sends a single file directly or zips several into one
 * attachment when their total is 25 MB or less.
 */
package com.quanovo.btchub.share;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.callbacks.LockListener;
import com.quanovo.btchub.common.database.HubDataAccess;
import com.quanovo.btchub.common.files.HubFileOpener;
import com.quanovo.btchub.common.models.files.HubFile;
import com.quanovo.btchub.common.utils.CrashReporter;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.DeviceUtils;
import com.quanovo.btchub.common.utils.FileTypes;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.IntentHelper;

import java.io.IOException;
import java.util.ArrayList;

public class ShareIntents
{

    public static void shareText(Context activity, String body, String subject)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, body);
        // The subject extra is added only when DateTextFormatter.isEmpty reports it non-empty.
        if(!DateTextFormatter.isEmpty(subject)) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        IntentHelper.createChooserDialogForIntent(activity,intent,null,0,null).showOrStart();
    }

    /**
     * Returns false only when starting the chooser throws ActivityNotFoundException, after showing
     * a toast; otherwise returns true.
     */
    public static boolean openEmailComposer(Context context, String emailToCCBBC)
    {
        boolean actionSuccessful = true;
        String finalEmailString = emailToCCBBC.replace("mailto://","mailto:");
        Intent intentMail = new Intent(Intent.ACTION_SENDTO);
        intentMail.setData(Uri.parse(finalEmailString));
        try
        {
            IntentHelper.createChooserDialogForIntent(context, intentMail, null, 0, null).showOrStart();
        }
        catch(ActivityNotFoundException exception)
        {
            Toast.makeText(context, R.string.no_email_client, Toast.LENGTH_LONG).show();
            actionSuccessful = false;
        }

        return actionSuccessful;
    }

    /**
     * Passes the story id, the file id under the extra_file_id key and the sharable value;
     * openShareActivityForStory sends the same extras without the file id.
     */
    public static void openShareActivity(Context context, int story_id, int btc_id, int sharable)
    {
        Intent i = new Intent(context, ShareActivity.class);
        i.putExtra("story_id", story_id);
        i.putExtra("com.quanovo.btchub.extra_file_id", btc_id);
        i.putExtra("sharable", sharable);
        context.startActivity(i);
    }

    public static void openShareActivityForStory(Context context, int story_id, int sharable)
    {
        Intent i = new Intent(context, ShareActivity.class);
        i.putExtra("story_id", story_id);  
        i.putExtra("sharable", sharable);
        context.startActivity(i);
    }

    /**
     * Attachments are added only for a non-empty list; a null or empty list sends subject and body
     * only. requestCode is handed to the chooser helper's for-result start.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void	shareEmailWithAttachments(String subject, String body, Context context, ArrayList<Uri> fileUris, int requestCode, String[] emailRecipients)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        if(emailRecipients != null)
        {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
        }

        if (fileUris != null && fileUris.size() > 0) {
           // setFlags replaces any flags already on the intent; the read grant lets the receiving
           // app open the content URIs.
           emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            // Each URI goes into the ClipData as well as EXTRA_STREAM so that the read grant
            // covers every one of them. The first URI seeds the ClipData and the loop adds the
            // rest, so three URIs give one initial item plus two added items.
            final ClipData clipData = ClipData.newRawUri("", fileUris.get(0));
            for (int count = 1; count < fileUris.size(); count++) {
                ClipData.Item item = new ClipData.Item(fileUris.get(count));
                clipData.addItem(item);
            }
            emailIntent.setClipData(clipData);
        }

        IntentHelper.createChooserDialogForIntent(context,emailIntent,null,requestCode,context.getString(R.string.share_via_email)).showOrStartWithResult();
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void	shareFiles(Context context, ArrayList<Uri> fileUris, String[] emailRecipients)
    {
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("*/*");

        if (fileUris != null && fileUris.size() > 0) {
            emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
            final ClipData clipData = ClipData.newRawUri("", fileUris.get(0));
            for (int count = 1; count < fileUris.size(); count++) {
                ClipData.Item item = new ClipData.Item(fileUris.get(count));
                clipData.addItem(item);
            }
            emailIntent.setClipData(clipData);
        }

        IntentHelper.createChooserDialogForIntent(context,emailIntent,null,0,context.getString(R.string.share_files)).showOrStartWithResult();
    }

    /**
     * Raw AsyncTask: parameters and result are cast by hand, so execute must be given strings, and
     * the result passed to onPostExecute is the URI list from collectFileUris.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static class EmailShareTask extends AsyncTask
    {

        @Override
        protected Object doInBackground(Object[] objects) {
            String[] params = (String[]) objects;
            return collectFileUris(params);
        }

        @Override
        protected void onPostExecute(Object objects) {
            ArrayList<Uri> fileUris = (ArrayList<Uri>) objects;
            sendEmailWithUris(fileUris);
        }

        /**
         * The activity must implement LockListener, or the cast below throws ClassCastException. A
         * non-null fileId makes the task replace files with that single file.
         */
        public EmailShareTask( Activity context, int storyId, String storyTitle, String storyBody, String fileId, ArrayList<HubFile> files, int requestCode, String[] emailRecipients )
        {
            this.activity = context;
            progressCallback = (LockListener) context;
            this.storyId = storyId;
            this.subject = storyTitle;
            this.body = storyBody;
            this.fileId = fileId;
            this.files = files;
            this.requestCode = requestCode;
            this.emailRecipients = emailRecipients;
        }

        @Override
        protected void onPreExecute() {
            // Locks the activity until sendEmailWithUris unlocks it.
            progressCallback.onLockStateChanged(true);
        }

        protected ArrayList<Uri> collectFileUris(String... files)
        {

            if(fileId != null){
                this.files = new ArrayList<HubFile>();
                // fileId must parse as an int, or parseInt throws NumberFormatException on the
                // worker thread.
                HubFile f = HubDataAccess.getInstance().getHubFile(Integer.parseInt(fileId));
                this.files.add(f);
            }

            ArrayList<Uri> fileUris = null;
            if (this.files.size() > 0) {
                fileUris = new ArrayList<Uri>(this.files.size());

                for (HubFile file : this.files) {

                    // need to swap out btc files for their actual file.
                    if(FileTypes.isBtc(FileTypes.getFileExtension(file.getName()))){
                        // A btc file keeps its own URI when it has no source id or when the source
                        // lookup returns null.
                        if(file.getSourceIdFile() != null){
                            HubFile originalFile = HubDataAccess.getInstance().getHubFile(file.getSourceIdFile());
                            if(originalFile != null){
                                file = originalFile;
                            }
                        }
                    }
                    fileUris.add(file.getUri());
                }

            }
            // Null when there are no files, which shareEmailWithAttachments treats as no
            // attachments.
            return fileUris;
        }

        protected void sendEmailWithUris(ArrayList<Uri> fileUris) {
            // A finishing or missing activity cannot host the chooser, so the share is dropped
            // here before the unlock call.
            if (activity == null || activity.isFinishing()) {
                return;
            }
            progressCallback.onLockStateChanged(false);
            // A null body becomes an empty string for EXTRA_TEXT.
            ShareIntents.shareEmailWithAttachments( subject,  body == null ? "" : body, activity, fileUris, requestCode,emailRecipients);
        }

        Activity activity;
        LockListener progressCallback;
        private int storyId;
        private String subject;
        private String body;
        private String fileId;
        private ArrayList<HubFile> files;
        private int requestCode;
        private String emailRecipients[];
    }

    /**
     * The String[] result encodes three outcomes for sendEmailWithResult: null means no
     * attachment, one element is the attachment URI, and two elements are an error marker followed
     * by the message to show.
     */
    public static class EmailZipShareTask extends AsyncTask<String, Void, String[]> {
        private final String TAG = EmailZipShareTask.class.getSimpleName();
        /**
         * Same LockListener requirement and fileId override as EmailShareTask.
         */
        public EmailZipShareTask( Activity context, int storyId, String storyTitle, String storyBody, String fileId, ArrayList<HubFile> files, int requestCode,String[] emailRecipients )
        {
            this.activity = context;
            progressCallback = (LockListener) context;
            this.storyId = storyId;
            this.subject = storyTitle;
            this.body = storyBody;
            this.fileId = fileId;
            this.files = files;
            this.emailRecipients = emailRecipients;
            this.requestCode = requestCode;
        }


        @Override
        protected void onPreExecute() {
            progressCallback.onLockStateChanged(true);
        }

        @Override
        protected String[] doInBackground(String... params) {
            return buildZipUri(params);
        }

        @Override
        protected void onPostExecute(String[] s) {
            sendEmailWithResult(s);
        }

        protected String[] buildZipUri(String... files) {
            // The file-id path and the list paths all resolve their files to the originals.
            if(fileId != null){
                this.files = new ArrayList<HubFile>();
                HubFile f = HubFileOpener.resolveOriginalFile(HubDataAccess.getInstance().getHubFile(Integer.parseInt(fileId)));
                this.files.add(f);
            }
            String[] result = null;
            // With more than one file, each is resolved to its original first, so the size check
            // and zip use the originals. Files totalling 30 MB by FileUtils.totalSizeMb produce
            // the error pair and no zip is built.
            if (this.files.size() > 1) {
                for(int count = 0; count < this.files.size(); count++) {
                    this.files.set(count,HubFileOpener.resolveOriginalFile(this.files.get(count)));
                }
                if (FileUtils.totalSizeMb (this.files) > 25) {
                    result = new String [] {"error", activity.getString (R.string.files_size_exceed_25_mb_limit)};
                    return result;
                }
                String [] paths = new String [this.files.size()];
                for ( int i = 0; i < this.files.size(); i++) {
                    paths [i] = FileUtils.getStoryFilePath (this.files.get (i));
                }
                try {
                    // The zip is named after the subject with spaces turned into underscores, so
                    // subject must be non-null on this path. Its URI combines the filesprovider
                    // authority, a zip path and the zip file's name.
                    Uri uri = Uri.parse ( String.format ("content://%s/zip/%s", "com.quanovo.thehub.filesprovider", DeviceUtils.zipFiles (paths, FileUtils.createZipFile (subject.replace (" ", "_"))).getName ()));
                    result = new String [] {uri.toString ()};
                } catch (IOException e) {
                    CrashReporter.logError (TAG, e.getLocalizedMessage ());
                    e.printStackTrace ();
                }
            } else if (this.files.size () == 1) {
                // A single file is attached directly without zipping; an empty list leaves result
                // null.
                result = new String[]{HubFileOpener.resolveOriginalFile(this.files.get (0)).getUri ().toString ()};
            }

            return result;
        }

        protected void sendEmailWithResult(String[] result) {
            if (activity == null || activity.isFinishing ()) {
                return;
            }
            // Only the error pair has more than one element; its message is shown as a toast and
            // no email is started.
            if ((result != null) && (result.length > 1)) {
                progressCallback.onLockStateChanged(false);
                DeviceUtils.showToast(activity, result[1]);
                return;
            } else {
                final String subject = this.subject;
                final String text = this.body == null ? "" : this.body;


                Intent emailIntent = new Intent(Intent.ACTION_SEND);

                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, text);

                if(emailRecipients != null)
                {
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, emailRecipients);
                }

                // Only one stream extra is needed, because the zip or the single file is the only
                // attachment.
                if (result != null) {
                    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(result[0]));
                    emailIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }

                // Unlocked just before the chooser opens, releasing the lock taken in
                // onPreExecute.
                progressCallback.onLockStateChanged(false);
                IntentHelper.createChooserDialogForIntent(activity, emailIntent,null,requestCode,activity.getString(R.string.share_via_email)).showOrStartWithResult();

            }

        }

        Activity activity;
        LockListener progressCallback;
        private int storyId;
        private String subject;
        private String body;
        private String fileId;
        private ArrayList<HubFile> files;
        private int requestCode;
        private String emailRecipients[];
    }

}
