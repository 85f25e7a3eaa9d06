/*
 * Connects to Dropbox through a client session whose credentials are kept in the service's
 * database row as a key/secret pair. connect applies stored tokens, as OAuth 2 when the key is the
 * marker "oauth2:" and otherwise as an OAuth 1 pair. Without stored tokens it starts OAuth 2
 * authentication. handleAuthResult finishes that flow and stores the new access token under the
 * marker. Listing and downloading address files by path, and unlink clears the session.
 */
package com.quanovo.btchub.myfiles.accessadapters;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DropboxAdapter extends AccessAdapter {
    private static final String TAG = DropboxAdapter.class.getSimpleName();
    /**
     * A single session, built from the app keys in the constructor. connect and handleAuthResult
     * put tokens on it.
     */
    private DropboxAPI<AndroidAuthSession> dropboxApi;

    public DropboxAdapter(Context context, MyFileService service) {
        super(context,service);
        AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");
        AndroidAuthSession session = new AndroidAuthSession(appKeys);
        dropboxApi = new DropboxAPI<>(session);
    }

    @Override
    public ConnectResult connect() {
        AccessTokenPair tokens = getAccessTokenPair();
        ConnectResult ret;

        // getAccessTokenPair returns null only when the row's key column is null.
        if(tokens != null){
            if(tokens.key.equals("oauth2:")){
                // If the key is set to "oauth2:", then we can assume the token is for OAuth 2.
                dropboxApi.getSession().setOAuth2AccessToken(tokens.secret);
            }
            else{
                // Still support using old OAuth 1 tokens.
                dropboxApi.getSession().setAccessTokenPair(tokens);
            }
            this.notifyConnected();
            ret = ConnectResult.CONNECTED;
        } else {
            // The outcome of the authentication started here is checked later in handleAuthResult.
            notifyAuthRequired();
            dropboxApi.getSession().startOAuth2Authentication(mContext);
            ret = ConnectResult.RUNNING;
        }

        return ret;
    }

    @Override
    public AuthenticationCallbackResult handleAuthResult(int requestCode, int resultCode, Intent intent) {
        // Checks three cases in order. If the session just finished authenticating, the token is
        // stored. Otherwise, if tokens are already stored, it reports connected. Otherwise it
        // reports failure. requestCode and resultCode are not consulted.
        AuthenticationCallbackResult ret;

        if(dropboxApi.getSession().authenticationSuccessful()) {
            try {

                // Completes the session. An IllegalStateException from here or the token read is
                // reported as failed authentication.
                dropboxApi.getSession().finishAuthentication();

                String accessToken = dropboxApi.getSession().getOAuth2AccessToken();

                // Save the token parts in the database.
                ContentValues v = new ContentValues();
                // Stores the marker as the key, so the next connect takes the OAuth 2 branch and
                // uses the secret as the token.
                v.put("key", "oauth2:");
                v.put("secret", accessToken);
                ContentResolver c = mContext.getContentResolver();
                c.update(ContentUris.withAppendedId(MyFileService.D.URI, service.getId()), v, null, null);

                this.notifyConnected();
                ret = AuthenticationCallbackResult.AUTHENTICATION_SUCCESSFUL;
            } catch (IllegalStateException e) {
                Log.i(TAG, "Error authenticating with Dropbox", e);
                notifyAuthFailed();
                ret = AuthenticationCallbackResult.AUTHENTICATION_FAILED;
            }
        } else if(getAccessTokenPair() != null) {
            this.notifyConnected();
            ret = AuthenticationCallbackResult.AUTHENTICATION_SUCCESSFUL;
        } else {
            notifyAuthFailed();
            ret = AuthenticationCallbackResult.AUTHENTICATION_FAILED;
        }
        return ret;
    }

    @Override
    public List<MyFile> listFiles(MyFile myFile) throws CommunicationException {
        List<MyFile> myFiles = new ArrayList<>();
        try {
            // Requests metadata together with the folder's contents. If the path is a file rather
            // than a folder, an empty list is returned.
            DropboxAPI.Entry entry = dropboxApi.metadata(myFile.getAbsolutePath(), 0, null, true, null);
            if (entry.isDir) {
                for(DropboxAPI.Entry subEntry : entry.contents) {
                    try {
                        // An entry whose modified date fails to parse is logged and skipped; the
                        // rest of the listing continues.
                        myFiles.add(toMyFile(subEntry));
                    } catch (ParseException e) {
                        Log.e(TAG, "ParseException, ignore current file", e);
                    }
                }
            }
        } catch (DropboxException e) {
            // Notifies the listener and also throws, so callers see the failure twice.
            Log.e(TAG, "DropboxException",  e);
            notifyCommunicationError();
            throw new CommunicationException(e);
        }
        return myFiles;
    }

    @Override
    public boolean download(MyFile fileName, File destination) throws CommunicationException {
        final MyFile file = fileName;
        FileOutputStream stream = null;
        try {
            // Opening the stream creates or truncates the destination. If that fails,
            // FileNotFoundException is thrown before anything is downloaded.
            stream = new FileOutputStream(destination);

            // Blocks until the file is written. Each progress callback passes the bytes received
            // so far.
            dropboxApi.getFile(file.getAbsolutePath(), null, stream, new ProgressListener() {
                @Override
                public void onProgress(long bytesRecieved, long totalBytes) {
                    Log.d(TAG, "bytes: " + bytesRecieved + ", total: " + totalBytes);
                    notifyProgress(file, bytesRecieved);
                }
            });
            // Completion is notified only after getFile returns, then the method returns true.
            this.notifyDownloadComplete(file);
            return true;
        } catch (DropboxException e) {
            Log.e(TAG, "DropboxException", e);
            // A Dropbox failure removes the partially written destination file before rethrowing.
            destination.delete();
            throw new CommunicationException(e);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "FileNotFoundException", e);
            throw new CommunicationException(e);
        } finally {
            // The stream is closed on every path; close errors are only logged.
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException", e);
                }
            }
        }
    }

    @Override
    public void unlink() {
        dropboxApi.getSession().unlink();
    }

    private MyFile toMyFile(DropboxAPI.Entry entry) throws ParseException {
        // The English locale keeps day and month names parseable whatever the device locale is.
        // Dropbox entries get a null id path.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.ENGLISH);
        return new MyFile(entry.path, entry.isDir, df.parse(entry.modified).getTime(), entry.bytes, null);
    }

    /**
     * Reads this service's row with service_type "2". It returns null when key is null, and
     * otherwise pairs key and secret, where secret may be an OAuth 2 token.
     */
    private AccessTokenPair getAccessTokenPair() {
        ContentResolver c = mContext.getContentResolver();
        AccessTokenPair tokens = null;
        Cursor cur = c.query(MyFileService.D.URI, null ,
                "_id=? AND service_type=?",
                new String[]{ ""+service.getId(), "2" }, null);
        cur.moveToFirst();

        if(cur.getString(cur.getColumnIndex("key")) != null)
            tokens = new AccessTokenPair(cur.getString(cur.getColumnIndex("key")),cur.getString(cur.getColumnIndex("secret")));
        cur.close();
        return tokens;
    }


}
