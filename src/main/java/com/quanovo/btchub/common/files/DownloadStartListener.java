/*
 * Starts a WebView download through WebFileDownloader and drives it with integer message codes
 * handled on the main thread. Each onDownloadStart call builds a handler bound to that url. Code 0
 * downloads without credentials, 1 retries with stored credentials when their host matches, 2 asks
 * the user through a LoginDialog, and 3 uses credentials carried in the message. Code 10 stores
 * credentials, while 100 and -1 show completion or failure toasts. The handler is passed into
 * every download call, and the stored username, password and host are shared by all downloads of
 * this listener.
 */
package com.quanovo.btchub.common.files;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;
import android.webkit.DownloadListener;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.authentication.LoginDialog;
import com.quanovo.btchub.common.network2.WebFileDownloader;
import com.crashlytics.android.Crashlytics;

public class DownloadStartListener implements DownloadListener {
    private Context mContext;
    /**
     * Set by setCredentials, either directly or through code 10. Read only by code 1, and only
     * when credentialsHost equals the download url's host, ignoring case.
     */
    private String username;
    private String password;
    private String credentialsHost;
    private Handler mHandler;

    public DownloadStartListener(Context context) {
        this.mContext = context;
    }

    @Override
    public void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimetype, final long contentLength) {
        // A new handler is made for each download and replaces the field. Each handler answers only
        // its own download.
        mHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                // A fresh WebFileDownloader is created for every message, even for codes that only
                // show a toast or store credentials.
                final WebFileDownloader downloader = new WebFileDownloader(mContext);
                switch (msg.what) {
                    case 0: {
                        downloader.download(url, this, 0);
                        break;
                    }
                    // Uses the stored credentials only when all three values are set and the host
                    // matches case-insensitively, so "Files.Host" matches "files.host". Otherwise
                    // the break is skipped and control falls through into case 2, which asks the
                    // user.
                    case 1: {
                        if (username != null && password != null
                                && credentialsHost != null && credentialsHost.equalsIgnoreCase(Uri.parse(url).getHost())) {
                            downloader.download(url, username, password, this, 1);
                            break;
                        }
                    }
                    case 2: {
                        // Inside the Runnable below, this would mean the Runnable, so the handler
                        // is captured here for the download call.
                        final Handler handler = this;
                        final LoginDialog loginDialog = new LoginDialog(mContext);
                        loginDialog.setRememberEnabled(true);
                        loginDialog.setHost(url, true);
                        loginDialog.setConfirmAction(new Runnable() {
                            @Override
                            public void run() {
                                downloader.download(url, loginDialog.getUsername(), loginDialog.getPassword(), handler, 2);
                            }
                        });
                        // Cancelling shows the failure toast and starts no download.
                        loginDialog.setCancelAction(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_LONG).show();
                            }
                        });
                        loginDialog.show();
                        break;
                    }
                    case 3: {
                        // msg.obj must be a Pair of username and password; any other object fails
                        // the cast.
                        Pair<String, String> credentials = (Pair<String,String>)msg.obj;
                        downloader.download(url, credentials.first, credentials.second, this, 3);
                        break;
                    }
                    case 100: {
                        Toast.makeText(mContext, R.string.download_completed, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case -1: {
                        Toast.makeText(mContext, R.string.download_failed, Toast.LENGTH_LONG).show();
                        break;
                    }
                    case 10: {
                        Pair<String, String> credentials = (Pair<String,String>)msg.obj;
                        // Stores the pair against the host of this handler's url, so a later code
                        // 1 for the same host can reuse it.
                        setCredentials(credentials.first, credentials.second, Uri.parse(url).getHost());
                        break;
                    }
                }
            }
        };
        // Message 0 is posted rather than handled inline, so the first download call runs on the
        // main looper after this method returns. If posting throws IllegalArgumentException, it is
        // only logged and the started toast is skipped.
        try{
            mHandler.sendEmptyMessage(0);
            Toast.makeText(mContext, R.string.download_started, Toast.LENGTH_LONG).show();
        } catch(IllegalArgumentException e){
            Crashlytics.logException(e);
        }
    }

    /**
     * Replaces any earlier credentials. The host must be a bare host name because code 1 compares
     * it with Uri.getHost of the url.
     */
    public void setCredentials(String username, String password, String host) {
        this.username = username;
        this.password = password;
        this.credentialsHost = host;
    }

}
