/*
 * Connects to Box with OAuth tokens stored in the service's database row, and lists folders and
 * downloads files through the Box client. connect either resumes a session from the stored access
 * and refresh tokens or launches the Box OAuth activity with request code 13. handleAuthResult
 * finishes that flow and saves the new tokens. A refresh listener, registered once, writes renewed
 * tokens back to the same row so that later connects reuse them. Folders are addressed by Box item
 * ids carried in each MyFile's id path, and "/" maps to id "0".
 */
package com.quanovo.btchub.myfiles.accessadapters;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.box.boxandroidlibv2.BoxAndroidClient;
import com.box.boxandroidlibv2.activities.OAuthActivity;
import com.box.boxandroidlibv2.dao.BoxAndroidFolder;
import com.box.boxandroidlibv2.dao.BoxAndroidOAuthData;
import com.box.boxjavalibv2.authorization.OAuthRefreshListener;
import com.box.boxjavalibv2.dao.BoxItem;
import com.box.boxjavalibv2.dao.BoxOAuthToken;
import com.box.boxjavalibv2.dao.BoxTypedObject;
import com.box.boxjavalibv2.exceptions.AuthFatalFailureException;
import com.box.boxjavalibv2.exceptions.BoxServerException;
import com.box.boxjavalibv2.interfaces.IAuthData;
import com.box.boxjavalibv2.interfaces.IFileTransferListener;
import com.box.boxjavalibv2.requests.requestobjects.BoxDefaultRequestObject;
import com.box.boxjavalibv2.requests.requestobjects.BoxFolderRequestObject;
import com.box.restclientv2.exceptions.BoxRestException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BoxAdapter extends AccessAdapter {
    private static final String TAG = BoxAdapter.class.getSimpleName();
    /**
     * Built in the constructor with the app's client id and secret. authenticate() gives it a
     * token before listing or downloading.
     */
    private BoxAndroidClient boxClient;
    /**
     * Ensures repeated authenticate calls register only one refresh listener.
     */
    private boolean refreshListenerAdded = false;

    public BoxAdapter(Context context, MyFileService service) {
        super(context,service);
        boxClient = new BoxAndroidClient("YOUR_BOX_CLIENT_ID", "YOUR_BOX_CLIENT_SECRET", null, null);
    }

    @Override
    public ConnectResult connect() {
        // key receives the access token and secret the refresh token, the same columns saveTokens
        // writes.
        String key=null, secret=null;
        ConnectResult ret;

        //Query the key pair for the box account from the database
        ContentResolver c = mContext.getContentResolver();
        // Selects this service's row with service_type "4". moveToFirst is not checked, so the row
        // is expected to exist.
        Cursor cur = c.query(MyFileService.D.URI, null ,
                "_id=? AND service_type=?",
                new String[]{ ""+service.getId(), "4" }, null);
        cur.moveToFirst();

        // A null key means no token has been saved yet.
        if(cur.getString(cur.getColumnIndex("key")) != null) {
            key = cur.getString(cur.getColumnIndex("key"));
            secret = cur.getString(cur.getColumnIndex("secret"));
        }
        cur.close();

        // The listener is told auth is required here and again inside startAuthentication.
        if(key == null) {
            this.notifyAuthRequired();
            startAuthentication();
            ret = ConnectResult.RUNNING;
        } else {
            // Only the two token strings are stored, so the rest of the token is filled with fixed
            // values: a 3600-second expiry and the bearer type. The refresh token lets the client
            // renew access, and the refresh listener persists the result.
            Map<String,Object> map = new HashMap<>();
            map.put("expires_in","3600");
            map.put("token_type","bearer");
            map.put("access_token",key);
            map.put("refresh_token",secret);
            authenticate(new BoxOAuthToken(map));
            // Reports connected without contacting Box; token problems surface later, in
            // listFiles.
            this.notifyConnected();
            ret = ConnectResult.CONNECTED;
        }

        return ret;
    }

    @Override
    public AuthenticationCallbackResult handleAuthResult(int requestCode, int resultCode, Intent data) {
        // Only code 13, the one startAuthentication launches with, is handled. Any other code
        // returns NOTHING_DONE without notifying.
        switch(requestCode) {
            case 13:
                // Every result other than RESULT_CANCELED counts as success, and the OAuth data is
                // read from the intent extra.
                if(resultCode == Activity.RESULT_CANCELED) {
                    notifyAuthFailed();
                    return AuthenticationCallbackResult.AUTHENTICATION_FAILED;
                } else {
                    BoxAndroidOAuthData oauth = (BoxAndroidOAuthData) data.getParcelableExtra("boxAndroidClient_oauth");
                    authenticate(oauth);
                    //Save the tokens in the database
                    saveTokens(oauth.getAccessToken(),oauth.getRefreshToken());

                    this.notifyConnected();
                    return AuthenticationCallbackResult.AUTHENTICATION_SUCCESSFUL;
                }
            default:
                return AuthenticationCallbackResult.NOTHING_DONE;

        }
    }

    /**
     * Writes the access token to "key" and the refresh token to "secret" in this service's row.
     * These are the columns connect reads back.
     */
    public void saveTokens(String accessToken, String refreshToken) {
        //Save the tokens in the database
        ContentValues v = new ContentValues();
        v.put("key", accessToken);
        v.put("secret", refreshToken);
        ContentResolver c = mContext.getContentResolver();
        c.update(ContentUris.withAppendedId(MyFileService.D.URI,service.getId()), v, null, null);
    }


    @Override
    public boolean download(MyFile fileName, final File destination) throws CommunicationException {
        final MyFile file = fileName;
        // Each Box library, state or interruption exception is logged and rethrown as
        // CommunicationException. The method returns true once downloadFile returns without
        // throwing.
        try {
            // The transfer listener reports progress and completion. On an IOException or a
            // cancel, it deletes the partial destination file and signals a communication error.
            boxClient.getFilesManager().downloadFile(file.getFileId(), destination,  new IFileTransferListener() {

                @Override
                public void onProgress(long bytesTransferred) {
                    notifyProgress(file, bytesTransferred);
                }

                @Override
                public void onIOException(IOException e) {
                    Log.e(TAG, "IOException",e);
                    destination.delete();
                    notifyCommunicationError();
                }

                @Override
                public void onComplete(String status) {
                    notifyDownloadComplete(file);
                }

                @Override
                public void onCanceled() {
                    destination.delete();
                    notifyCommunicationError();

                }

            }, new BoxDefaultRequestObject());
        } catch (final BoxRestException e) {
            Log.e(TAG, "BoxRestException", e);
            throw new CommunicationException(e);
        } catch (BoxServerException e) {
            Log.e(TAG, "BoxServerException", e);
            throw new CommunicationException(e);
        } catch (IllegalStateException e) {
            Log.e(TAG, "IllegalStateException", e);
            throw new CommunicationException(e);
        } catch (AuthFatalFailureException e) {
            Log.e(TAG, "AuthFatalFailureException", e);
            throw new CommunicationException(e);
        } catch (IOException e) {
            Log.e(TAG, "IOException", e);
            throw new CommunicationException(e);
        } catch (InterruptedException e) {
            Log.e(TAG, "InterruptedException", e);
            throw new CommunicationException(e);
        }
        return true;
    }

    @Override
    public List<MyFile> listFiles(MyFile myFile) throws CommunicationException {
        //Box's root folder has the ID 0
        if(myFile.getAbsolutePath().equals("/")) {
            // The replacement keeps the lastModified and length of the given file and changes only
            // the path and id path.
            List<String> virtualIdPath = new ArrayList<>();
            virtualIdPath.add("0");
            myFile = new MyFile("/",true, myFile.lastModified(), myFile.length(), virtualIdPath);
        }

        List<MyFile> myFiles = new ArrayList<>();
        try {
            // Requests at most 5000 items from offset 0, with only the name, modified_at and size
            // fields. Items past the first 5000 are not listed.
            BoxFolderRequestObject request = (BoxFolderRequestObject) BoxFolderRequestObject.getFolderItemsRequestObject(5000, 0).addField("name").addField("modified_at").addField("size");
            for (BoxTypedObject entry : boxClient.getFoldersManager().getFolderItems(myFile.getFileId(), request).getEntries()) {
                BoxItem item = (BoxItem) entry;
                // Each child's id path is myFile.getParentIdPath() with the child's Box id
                // appended.
                List<String> virtualIdPath = myFile.getParentIdPath();
                virtualIdPath.add(item.getId());

                long lastModified = item.dateModifiedAt().getTime();
                // Box may return no size. That case is logged and a size of 0 is used.
                Double size = item.getSize();
                long bSize = 0L;
                if (size != null) {
                    bSize = size.longValue();
                } else {
                    Log.e(TAG, "File " + item.getName() + " has no size, use 0");
                }
                // Builds the child path as parent path plus "/" plus name, for example "/docs" and
                // "a.txt" give "/docs/a.txt". Folders are recognised by the item type.
                MyFile box = new MyFile(myFile.getAbsolutePath() + "/" + item.getName(), item instanceof BoxAndroidFolder, lastModified, bSize, virtualIdPath);
                myFiles.add(box);
            }

        } catch (AuthFatalFailureException e) {
            // A fatal auth failure restarts OAuth and returns the list built so far instead of
            // throwing.
            Log.e(TAG, "AuthFatalFailureException", e);
            startAuthentication();
        } catch (BoxRestException e) {
            // REST and server errors both notify the listener and throw. RemoteFileListAdapter
            // therefore gets the onCommunicationError callback and also the failure in its task
            // result.
            Log.e(TAG, "BoxRestException", e);
            notifyCommunicationError();
            throw new CommunicationException(e);
        } catch (BoxServerException e) {
            Log.e(TAG, "BoxServerException", e);
            notifyCommunicationError();
            throw new CommunicationException(e);
        }
        return myFiles;
    }

    /**
     * The request code 13 here is the one handleAuthResult accepts. Without an Activity context,
     * launchActivityForResult only logs.
     */
    private void startAuthentication() {
        notifyAuthRequired();
        launchActivityForResult(OAuthActivity.createOAuthActivityIntent(mContext, "YOUR_BOX_CLIENT_ID",  "YOUR_BOX_CLIENT_SECRET", false, "https://localhost"), 13);
    }


    /**
     * Gives the token to the client. On the first call only, it adds a listener that saves
     * refreshed tokens through saveTokens.
     */
    private void authenticate(BoxOAuthToken oauthToken) {
        //Resume the client session
        boxClient.authenticate(oauthToken);
        if (!refreshListenerAdded) {
            refreshListenerAdded = true;
            boxClient.addOAuthRefreshListener(new OAuthRefreshListener() {

                @Override
                public void onRefresh(IAuthData authData) {
                    saveTokens(authData.getAccessToken(),authData.getRefreshToken());
                }
            });
        }
    }
}
