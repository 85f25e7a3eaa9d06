/*
 * Connects to OneDrive through the Live SDK, lists folders by reading the JSON that the Live REST
 * API returns, and streams file contents into local files. connect first tries to restore a
 * session silently; when that fails, signIn opens the interactive login, which needs the context
 * to be an Activity. Both paths set connectClient, which listFiles and download use, so those
 * calls must follow a successful connect. The last download operation is kept so that reset can
 * cancel it.
 */
package com.quanovo.btchub.myfiles.accessadapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.FileUtils;
import com.crashlytics.android.Crashlytics;
import com.microsoft.live.LiveAuthClient;
import com.microsoft.live.LiveAuthException;
import com.microsoft.live.LiveAuthListener;
import com.microsoft.live.LiveConnectClient;
import com.microsoft.live.LiveConnectSession;
import com.microsoft.live.LiveDownloadOperation;
import com.microsoft.live.LiveOperation;
import com.microsoft.live.LiveOperationException;
import com.microsoft.live.LiveStatus;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OneDriveAccessAdapter extends AccessAdapter {

  private static final String TAG = OneDriveAccessAdapter.class.getSimpleName();

  private LiveAuthClient authClient;
  /**
   * The single scope is requested both when restoring a session and when logging in.
   */
  private static final String[] SCOPES = {"wl.contacts_skydrive"};
  private LiveConnectClient connectClient;
  /**
   * Kept only so that reset can cancel the most recent download.
   */
  private LiveDownloadOperation downloadOperation;


  public OneDriveAccessAdapter(Context mContext, MyFileService myService) {
    super(mContext, myService);
    authClient = new LiveAuthClient(this.mContext, "YOUR_LIVE_CLIENT_ID");
  }

  @Override
  public ConnectResult connect() {
    // Initialization reports back through the listener, so the method returns ASYNC, and the
    // connected or failed state arrives later through the notify callbacks.
    authClient.initialize(Arrays.asList(SCOPES), new LiveAuthListener() {
      @Override
      public void onAuthError(LiveAuthException e, Object userState) {
        // An error, like any status other than CONNECTED below, falls back to the interactive
        // login.
        Log.e(TAG, "authError", e);
        signIn();
      }

      @Override
      public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
        if (status == LiveStatus.CONNECTED) {
          connectClient = new LiveConnectClient(session);
          notifyConnected();
        } else {
          signIn();
        }
      }
    });
    return ConnectResult.ASYNC;
  }

  private void signIn() {
    // Login needs an Activity to show its screens; from any other context it only logs, and no
    // notification is sent.
    if (mContext instanceof Activity) {
      LiveAuthListener loginListener = new LiveAuthListener() {
        @Override
        public void onAuthComplete(LiveStatus status, LiveConnectSession session, Object userState) {
          connectClient = new LiveConnectClient(session);
          notifyConnected();
        }

        @Override
        public void onAuthError(LiveAuthException e, Object userState) {
          final String message = e.getMessage();
          // Error kinds are told apart only by the exception's message text: the two URL messages
          // count as communication errors, while cancellation and scope denial count as
          // authentication failures.
          if ("The URL could not be found.".equals(message)) {
            notifyCommunicationError();
          } else if ("The user cancelled the login operation.".equals(message)) {
            notifyAuthFailed();
          } else if ("The user has denied access to the scope requested by the client application.".equals(message)) {
            notifyAuthFailed();
          } else if ("Couldn't find the URL.".equals(message)) {
            notifyCommunicationError();
          } else {
            // Any other message is reported to Crashlytics, so a changed SDK text becomes visible,
            // and is treated as an authentication failure.
            Crashlytics.getInstance().core.logException(new IllegalArgumentException("The exception text of LiveAuthException changed. We need to update the code in AccessAdapterOneDrive."));
            notifyAuthFailed();
          }
        }
      };
      authClient.login((Activity) mContext, Arrays.asList(SCOPES), loginListener);
    } else {
      Log.e(TAG, "Error, cannot sign in from the service.");
    }
  }

  @Override
  public AuthenticationCallbackResult handleAuthResult(int request, int result, Intent data) {
    // Authentication here runs entirely through the SDK listeners, so activity results are not
    // used.
    return AuthenticationCallbackResult.NOTHING_DONE;
  }

  @Override
  public void unlink() {
    authClient.logout(null);
  }

  @Override
  public boolean download(MyFile file, File localFile) {
    try {
      // The content endpoint is the file id followed by "/content".
      downloadOperation = connectClient.download(file.getFileId() + "/content");
      FileUtils.copyStreamToFile(downloadOperation.getStream(), localFile);
    } catch (LiveOperationException e) {
      Log.e(TAG, "LiveOperationException", e);
      notifyCommunicationError();
      return false;
    } catch (IOException e) {
      Log.e(TAG, "IOException", e);
      notifyCommunicationError();
      return false;
    }
    notifyDownloadComplete(file);
    return true;
  }

  @Override
  public void reset() {
    if (downloadOperation != null) {
      downloadOperation.cancel();
    }
  }


  @Override
  public List<MyFile> listFiles(MyFile myFile) throws CommunicationException {

    // The root "/" becomes a folder whose id path holds "me/skydrive", so the request below reads
    // the user's top folder.
    if (myFile.getAbsolutePath().equals("/")) {
      List<String> idPath = new ArrayList<String>();
      idPath.add("me/skydrive");
      myFile = new MyFile("/", true, myFile.lastModified(), myFile.length(), idPath);
    }

    List<MyFile> children = new ArrayList<MyFile>();

    try {
      // The request blocks until the JSON body is available; for the id folder.1 it requests
      // "folder.1/files".
      LiveOperation operation = connectClient.get(myFile.getFileId() + "/files");
      JSONObject json = operation.getResult();
      // The API reports failures inside the JSON body, so the error object's message and code are
      // turned into an exception.
      if (json.has("error")) {
        JSONObject error = json.optJSONObject("error");
        String message = error.optString("message");
        String code = error.optString("code");
        throw new CommunicationException("Json error. Message: " + message + ", code: " + code);
      } else {
        // Timestamps carry a numeric zone offset, which the Z pattern parses.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());

        JSONArray data = json.optJSONArray("data");
        for (int i = 0; i < data.length(); i++) {
          JSONObject jsonFileDesc = data.optJSONObject(i);

          // The entry's id is appended to the list from myFile.getParentIdPath(), and that list
          // becomes its id path.
          List<String> idParers = myFile.getParentIdPath();
          idParers.add(jsonFileDesc.optString("id"));

          String type = jsonFileDesc.getString("type");
          // Albums are browsed like folders.
          boolean isFolder = "folder".equals(type)
              || "album".equals(type);

          // The name, updated_time and size fields are required: a missing one throws
          // JSONException, which aborts the whole listing.
          children.add(new MyFile(myFile.getAbsolutePath() + "/" + jsonFileDesc.getString("name"),
              isFolder, sdf.parse(jsonFileDesc.getString("updated_time")).getTime(),
              jsonFileDesc.getLong("size"), idParers));
        }
      }
    } catch (CommunicationException e) {
      // This also catches the error thrown above, so the error notification is sent before that
      // exception is rethrown unchanged.
      Log.e(TAG, "CommunicationException", e);
      notifyCommunicationError();
      throw e;
    } catch (LiveOperationException e) {
      Log.e(TAG, "CommunicationException", e);
      notifyCommunicationError();
      // Every failure sends a communication-error notification and leaves the method as a
      // CommunicationException.
      throw new CommunicationException(e);
    } catch (JSONException e) {
      Log.e(TAG, "JSONException", e);
      notifyCommunicationError();
      throw new CommunicationException(e);
    } catch (ParseException e) {
      Log.e(TAG, "ParseException", e);
      notifyCommunicationError();
      throw new CommunicationException(e);
    }
    return children;
  }
}
