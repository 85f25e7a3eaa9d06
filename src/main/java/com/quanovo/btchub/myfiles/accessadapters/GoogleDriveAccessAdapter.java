/*
 * Connects to Google Drive with a read-only OAuth2 credential for the account name stored in this
 * service's content-provider row, then lists folders and downloads files through the Drive API.
 * connect reads the stored name. When there is none, it starts the account chooser, and
 * handleAuthResult stores the picked name (refusing one already held by another row) and builds
 * the Drive client. listFiles and download use the drive field that one of these paths sets, so a
 * connect or a successful chooser result must come first. A recoverable authorization error while
 * listing launches a consent screen whose result comes back through handleAuthResult.
 */
package com.quanovo.btchub.myfiles.accessadapters;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.widget.Toast;

import com.quanovo.android.btchub.R;
import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.ChildList;
import com.google.api.services.drive.model.ChildReference;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleDriveAccessAdapter extends AccessAdapter {

  private static final String TAG = GoogleDriveAccessAdapter.class.getSimpleName();
  /**
   * Built in connect with the read-only Drive scope; handleAuthResult and listFiles reuse it to
   * select the chosen account and to relaunch the chooser.
   */
  private GoogleAccountCredential credential;
  /**
   * Set the first time listing hits a recoverable authorization error and never cleared in this
   * class, so the consent screen opens at most once per adapter; later such errors report an
   * authentication failure instead.
   */
  private boolean authPrompted;

  /**
   * Null until an account name is known; set in connect or after request 11 succeeds.
   */
  private Drive drive;

  public GoogleDriveAccessAdapter(Context mContext, MyFileService myService) {
    super(mContext, myService);
  }

  @Override
  public ConnectResult connect() {

    String accountName = null;
    // Looks up this service's own row by id and service type; its "key" column holds the Google
    // account name chosen earlier.
    Cursor c = mContext.getContentResolver().query(MyFileService.D.URI, null, "_id=? AND service_type=?", new String[]{service.getId() + "", "3"}, null);
    c.moveToFirst();

    if (c.getString(c.getColumnIndex("key")) != null) {
      accountName = c.getString(c.getColumnIndex("key"));
    }

    c.close();

    credential = GoogleAccountCredential.usingOAuth2(mContext, Arrays.asList(DriveScopes.DRIVE_READONLY));

    // With a stored name, the client is built at once and the call completes synchronously;
    // otherwise the user must pick an account, and the outcome arrives later in handleAuthResult
    // with request code 11.
    if (accountName != null) {
      credential.setSelectedAccountName(accountName);

      drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();

      notifyConnected();

      return ConnectResult.CONNECTED;
    } else {
      notifyAuthRequired();
      launchActivityForResult(credential.newChooseAccountIntent(), 11);
      return ConnectResult.RUNNING;
    }
  }

  @Override
  public AuthenticationCallbackResult handleAuthResult(int request, int result, Intent data) {

    // The request codes match the launches in this class: 11 for the account chooser, 12 for the
    // consent screen started from listFiles.
    switch (request) {
      case 11:
        if (result == Activity.RESULT_OK && data != null && data.getExtras() != null) {
          // The chooser returns the picked account in the "authAccount" extra; a missing extra
          // counts as failure.
          String accountName = data.getStringExtra("authAccount");
          if (accountName != null) {

            // Searches every other row. An account already stored for another service is
            // refused, so one Google account backs at most one service.
            Cursor c = mContext.getContentResolver().query(MyFileService.D.URI, null, "key=? AND _id!=?", new String[]{accountName + "", service.getId() + ""}, null);

            boolean accountUsed = c.getCount() > 0;

            c.close();

            if (!accountUsed) {
              // Saves the account on this service's row so the next connect finds it without
              // showing the chooser.
              ContentValues values = new ContentValues();
              values.put("key", accountName);
              mContext.getContentResolver().update(ContentUris.withAppendedId(MyFileService.D.URI, service.getId()), values, null, null);

              credential.setSelectedAccountName(accountName);
              drive = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).build();

              // Reports authentication as still pending rather than connected, even though the
              // client is ready at this point.
              notifyAuthRequired();

              return AuthenticationCallbackResult.AUTHENTICATION_RUNNING;
            } else {
              Toast.makeText(mContext, com.quanovo.android.btchub.R.string.account_already_used, Toast.LENGTH_LONG).show();

              notifyAuthFailed();

              return AuthenticationCallbackResult.AUTHENTICATION_FAILED;
            }
          } else {
            notifyAuthFailed();
            return AuthenticationCallbackResult.AUTHENTICATION_FAILED;
          }
        } else {
          notifyAuthFailed();
          return AuthenticationCallbackResult.AUTHENTICATION_FAILED;
        }
      case 12:
        // If consent is refused, the user is sent back to the account chooser so another account
        // can be picked.
        if (result == Activity.RESULT_OK) {
          notifyConnected();
          return AuthenticationCallbackResult.AUTHENTICATION_SUCCESSFUL;
        } else {
          launchActivityForResult(credential.newChooseAccountIntent(), 11);
          return AuthenticationCallbackResult.AUTHENTICATION_RUNNING;
        }
    }

    // Reached only for request codes other than 11 and 12, since every branch of both cases
    // returns; such a result counts as success once a client exists.
    if (drive != null) {
      notifyConnected();
      return AuthenticationCallbackResult.AUTHENTICATION_SUCCESSFUL;
    }
    return AuthenticationCallbackResult.NOTHING_DONE;
  }

  @Override
  public boolean download(MyFile file, File localFile) throws CommunicationException {
    boolean handled = false;
    try {
      // Fetches the file's metadata first, because the content is read from its download URL
      // rather than by id.
      com.google.api.services.drive.model.File driveFile = drive.files().get(file.getFileId()).execute();
      // A file whose metadata has no download URL is skipped: the method returns false without
      // notifying.
      if (driveFile.getDownloadUrl() != null && driveFile.getDownloadUrl().length() > 0) {
        InputStream is = drive.getRequestFactory().buildGetRequest(new GenericUrl(driveFile.getDownloadUrl())).execute().getContent();
        FileUtils.copyStreamToFile(is, localFile);
        handled = true;
        notifyDownloadComplete(file);
      }
    } catch (IOException e) {
      Log.e(TAG, "IOException", e);
      throw new CommunicationException(e);
    }

    return handled;
  }

  @Override
  public List<MyFile> listFiles(MyFile myFile) throws CommunicationException {
    final MyFile parent;
    // The root "/" is replaced by a folder whose id path holds only "root", the alias the Drive
    // API accepts for the top folder.
    if (myFile.getAbsolutePath().equals("/")) {
      List<String> idPath = new ArrayList<String>();
      idPath.add("root");
      parent = new MyFile("/", true, myFile.lastModified(), myFile.length(), idPath);
    } else {
      parent = myFile;
    }


    List<MyFile> children = new ArrayList<MyFile>();

    FileList childListRefs = null;

    // First try to list the children with a parent query, up to two attempts.
    int tries = 0;
    // Up to two attempts: a plain IOException is logged and the loop retries, while a recoverable
    // authorization error ends the call at once.
    while (tries < 2 && childListRefs == null) {
      tries++;
      try {
        Drive.Files.List request = drive.files().list();
        // For a folder id abc, the filter reads "abc" in parents, and up to 1000 entries are asked
        // for in one page.
        request.setQ("\"" + parent.getFileId() + "\" in parents");
        request.setMaxResults(1000);
        childListRefs = request.execute();
      } catch (UserRecoverableAuthIOException e) {
        if (authPrompted) {
          notifyAuthFailed();
        } else {
          authPrompted = true;
          launchActivityForResult(e.getIntent(), 12);
        }
        // Returns an empty list instead of throwing, so the caller sees no error here; the consent
        // outcome returns through handleAuthResult with request 12.
        return children;
      } catch (IOException e) {
        String message = "\"" + parent.getFileId() + "\" in parents";
        Crashlytics.logException(new IllegalArgumentException("Communication error with q, retry. " + message, e));
        Log.e(TAG, "Communication error with q, retry: " + message, e);
      }
    }

    if (childListRefs != null) {
      for (com.google.api.services.drive.model.File googleFile : childListRefs.getItems()) {
        parent.getParentIdPath().add(googleFile.getId());
        children.add(toMyFile(googleFile, parent));
      }
    } else {

      // if not, try to get the children references first:
      try {
        // Runs only after both query attempts failed; it costs one extra request per child, and
        // any failure here is reported and thrown.
        Drive.Children.List childRequest = drive.children().list(parent.getFileId());
        ChildList childListRefs2 = childRequest.execute();

        // then get the standard Google Drive file representation for the file.
        List<ChildReference> items = childListRefs2.getItems();
        for (ChildReference ref : items) {

          children.add(toMyFile(drive.files().get(ref.getId()).execute(), parent));

        }
      } catch (IOException e) {
        Crashlytics.logException(
            new IllegalArgumentException("Communication error with childListRefs.", e));
        Log.e(TAG, "Communication error with childListRefs.", e);
        notifyCommunicationError();
        throw new CommunicationException(e);
      }
    }
    return children;
  }

  /**
   * Converts a Drive file into a MyFile under parent, appending the child's id to the list from
   * parent.getParentIdPath() and using that list as the child's id path.
   */
  private MyFile toMyFile(com.google.api.services.drive.model.File fileDesc, MyFile parent) {

    List<String> idParers = parent.getParentIdPath();
    idParers.add(fileDesc.getId());

    // Folders are recognised only by the Drive folder MIME type.
    boolean isFolder = fileDesc.getMimeType().equals("application/vnd.google-apps.folder");
    // Stays -1 for folders and for files whose metadata has no size; getFileSize returns a Long,
    // so a null unboxes into the NullPointerException caught below.
    long fileSize = -1;
    try {
      if (!isFolder) {
        fileSize = fileDesc.getFileSize();
      }
    } catch (NullPointerException npe) {
      Log.e(TAG, "Could not get file size of Google Drive", npe);
    }

    // The path is the parent path plus "/" plus the title; for example, parent "/docs" and title
    // "a.txt" give "/docs/a.txt".
    return new MyFile(parent.getAbsolutePath() + "/" + fileDesc.getTitle(), isFolder, fileDesc.getModifiedDate().getValue(), fileSize, idParers);
  }
}
