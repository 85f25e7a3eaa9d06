/*
 * Downloads one file from a URL into the app's files directory on a background AsyncTask,
 * reporting to the caller through Handler messages and to the user through notifications.
 * startDownload sets up a DefaultHttpClient, registering NTLM and NT credentials when authType is
 * nonzero, and copies the WebView cookies for the URL onto a GET request. On an unauthorized reply
 * it sends a message chosen by authType and stops. Otherwise it streams the body into a temp file,
 * moves it into the my-files directory, notifies completion and broadcasts a refresh. Any
 * exception sends -1, removes partial files and shows a failure notification, and the connection
 * manager is shut down in every case.
 */
package com.quanovo.btchub.common.network2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Pair;
import android.webkit.CookieManager;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.App;
import com.quanovo.btchub.authentication.LoginActivity;
import com.quanovo.btchub.common.utils.DateTextFormatter;
import com.quanovo.btchub.common.utils.FileUtils;
import com.quanovo.btchub.common.utils.ui.ViewUtils;
import com.quanovo.btchub.mainactivity.MainActivity;
import com.quanovo.btchub.myfiles.MyFilesFragment;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.auth.NTLMSchemeFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class WebFileDownloader {

    /**
     * Used only to reach LocalBroadcastManager; notifications use App.getContext() instead.
     */
    private Context mContext;

    public WebFileDownloader(Context context) {
        mContext = context;
    }

    public void download(String url, String username, String password, Handler handler, final int authType) {
        startDownload(url, username, password, handler, authType);
    }

    /**
     * Without credentials and with a nonzero authType, NTLM is registered but has nothing to
     * answer a challenge with, so the server's reply takes the unauthorized path.
     */
    public void download(final String url, final Handler handler, final int authType) {
        startDownload(url, null, null, handler, authType);
    }

    private void startDownload(final String url, final String username, final String password, final Handler handler, final int authType) {
        final HttpClient client = new DefaultHttpClient();
        // Cookies come from the WebView cookie store for this URL, so the download shares the
        // session of pages loaded there.
        final String cookies = CookieManager.getInstance().getCookie(url);

        if(authType != 0) {
            ((AbstractHttpClient) client).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

            // The username is passed to NTCredentials unchanged, with null workstation and domain.
            if(username != null && password != null) {
                ((AbstractHttpClient) client).getCredentialsProvider().setCredentials(
                        new AuthScope(AuthScope.ANY_HOST, AuthScope.ANY_PORT),
                        new NTCredentials(username, password, null, null));
            }
        }

        final HttpUriRequest request = new HttpGet(url);
        request.addHeader("Cookie", cookies);
        new AsyncTask<Void, Void, Void>() {

            // Kept as fields so the catch block can tell how far the download got and which files
            // to remove.
            File downloadedFile;
            File renamedFile;
            @Override
            protected Void doInBackground(Void... params) {
                HttpResponse response;
                try {
                    response = client.execute(request);
                    // Either a 401 code or an "Unauthorized" reason phrase counts; it is checked
                    // before the generic 400+ check so credential problems are not reported as -1.
                    if(response.getStatusLine().getStatusCode() == 401 || response.getStatusLine().getReasonPhrase().equalsIgnoreCase("Unauthorized")) {
                        // Message mapping: authType 0 sends 1; 1 and 3 send 2; 2 sends 3 with the
                        // part after the backslash, or 2 if there is none or it is empty. Other
                        // values send nothing. E.g. "CORP\jdoe" gives index 4, user "jdoe", and
                        // message 3 carrying ("jdoe", password).
                        switch (authType) {
                            case 0:
                                handler.sendEmptyMessage(1);
                                break;
                            case 1:
                                handler.sendEmptyMessage(2);
                                break;
                            case 2:
                                int beforeDomain = username.indexOf("\\");
                                if(beforeDomain != -1) {
                                    String user = username.substring(beforeDomain + 1);
                                    if(DateTextFormatter.isEmpty(user)) {
                                        handler.sendEmptyMessage(2);
                                    } else {
                                        Message ntlmRequest = new Message();
                                        ntlmRequest.what = 3;
                                        ntlmRequest.obj = new Pair<String, String>(user, password);
                                        handler.sendMessage(ntlmRequest);
                                    }
                                } else {
                                    handler.sendEmptyMessage(2);
                                }
                                break;
                            case 3:
                                handler.sendEmptyMessage(2);
                                break;
                        }
                        return null;
                    }
                    if(response.getStatusLine().getStatusCode() >= 400) {
                        throw new IOException("HTTP status " + response.getStatusLine().getStatusCode());
                    }

                    // Message 10 goes out before the body is read and carries the credentials
                    // used, which are null for the overload without them.
                    Message successfulLogin = new Message();
                    successfulLogin.what = 10;
                    successfulLogin.obj = new Pair<String, String>(username, password);
                    handler.sendMessage(successfulLogin);
                    downloadedFile = new File(FileUtils.getTempDownloadDir(), new File(Uri.parse(url).getLastPathSegment()).getName());
                    showNotification(downloadedFile.getName(), 0);
                    FileUtils.writeStream(response.getEntity().getContent(), downloadedFile);

                    renamedFile = new File(FileUtils.getMyFilesDir(), downloadedFile.getName());
                    renamedFile = FileUtils.uniqueFile(renamedFile);
                    // renameTo reports failure by returning false, so the IOException routes a
                    // failed move into the catch cleanup.
                    if (!downloadedFile.renameTo(renamedFile)) {
                        throw new IOException("Could not move " + downloadedFile.getName());
                    }
                    handler.sendEmptyMessage(100);
                    // Uses the same name as the in-progress notification, so the completion notice
                    // replaces it.
                    showNotification(downloadedFile.getName(), 1);

                    Intent i = new Intent("com.quanovo.android.btchub.BROADCAST_REFRESH");
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);

                } catch (Exception e) {
                    Crashlytics.logException(e);
                    e.printStackTrace();

                    // -1 covers every failure, including the IOException for status 400 and above.
                    handler.sendEmptyMessage(-1);

                    String filename;
                    // downloadedFile is set only once the status checks passed; if it is still
                    // null, the failure notice falls back to the URL's last path segment.
                    if (downloadedFile != null) {
                        filename  = downloadedFile.getName();

                        downloadedFile.delete();
                        if (renamedFile != null) renamedFile.delete();
                    } else {
                        filename = Uri.parse(url).getLastPathSegment();
                    }
                    showNotification(filename, 2);
                } finally {
                    // Runs on every path, including the early return after an unauthorized reply.
                    client.getConnectionManager().shutdown();
                }
                return null;
            }
        }.execute();
    }

    /**
     * Status 0 shows an ongoing, indeterminate notice, 1 completion with a tap action, and 2
     * failure. The notification is tagged by filename under a fixed id, so each later status for
     * the same file replaces the earlier one.
     */
    private void showNotification(String filename, int status) {
        NotificationCompat.Builder mBuilder = ViewUtils.createNotificationBuilder();
        Resources res = App.getContext().getResources();

        mBuilder.setWhen(System.currentTimeMillis())
                .setPriority(Notification.PRIORITY_LOW)
                .setContentText(filename);

        switch (status) {
            case 0:
                mBuilder.setContentTitle(res.getString(R.string.downloading_files));
                // Max and progress of 0 with indeterminate true show a spinning bar; the later
                // states pass false with zeros, which removes the bar.
                mBuilder.setProgress(0, 0, true);
                mBuilder.setOngoing(true);
                break;
            case 1:
                mBuilder.setContentTitle(res.getString(R.string.download_completed));
                mBuilder.setProgress(0, 0, false);
                mBuilder.setAutoCancel(true);
                mBuilder.setOngoing(false);

                // A tap opens LoginActivity with the class names of MainActivity and
                // MyFilesFragment as extras.
                Intent notifIntent = new Intent(App.getContext(), LoginActivity.class);
                notifIntent.setAction("android.intent.action.VIEW");
                notifIntent.putExtra("com.quanovo.android.btchub.FRAGMENT_TO_SHOW", MyFilesFragment.class.getName());
                notifIntent.putExtra("com.quanovo.android.btchub.ACTIVITY_TO_SHOW", MainActivity.class.getName());

                mBuilder.setContentIntent(PendingIntent.getActivity(App.getContext(), 0, notifIntent, 0));
                break;
            case 2:
                mBuilder.setContentTitle(res.getString(R.string.download_failed));
                mBuilder.setProgress(0, 0, false);
                mBuilder.setOngoing(false);
                break;
        }

        NotificationManager mManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        mManager.notify(filename, R.id.notif_downlaod_web_file_id, mBuilder.build());
    }
}
