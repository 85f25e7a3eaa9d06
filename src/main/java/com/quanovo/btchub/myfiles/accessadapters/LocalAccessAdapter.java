/*
 * Serves files from the device's own storage, where a MyFile is used directly as a java.io.File,
 * so connecting and authentication succeed at once and no remote client is needed. Downloads copy
 * the file's bytes to the target, and listing wraps each directory entry in a MyFile.
 */
package com.quanovo.btchub.myfiles.accessadapters;

import android.content.Context;
import android.content.Intent;

import com.quanovo.btchub.common.models.MyFileService;
import com.quanovo.btchub.common.models.files.MyFile;
import com.quanovo.btchub.common.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class LocalAccessAdapter extends AccessAdapter {

  public LocalAccessAdapter(Context mContext, MyFileService myService) {
    super(mContext, myService);
  }

  @Override
  public ConnectResult connect() {
    notifyConnected();
    return ConnectResult.CONNECTED;
  }

  @Override
  public AuthenticationCallbackResult handleAuthResult(int request, int result, Intent data) {
    notifyConnected();
    return AuthenticationCallbackResult.AUTHENTICATION_SUCCESSFUL;
  }

  @Override
  public boolean upload(MyFile myFile, File localFile) {
    // Only creates the directories at localFile; the result is false if they already exist or
    // cannot be made, yet completion is reported either way.
    boolean success = localFile.mkdirs();
    notifyDownloadComplete(myFile);
    return success;
  }

  @Override
  public boolean download(MyFile file, File localFile) throws CommunicationException {
    try {
      notifyProgress(file, -1L);
      FileUtils.copyStreamToFile(new FileInputStream(file), localFile);
      notifyDownloadComplete(file);
      return true;
    } catch (FileNotFoundException e) {
      throw new CommunicationException(e);
    } catch (IOException e) {
      throw new CommunicationException(e);
    }
  }

  @Override
  public boolean delete(MyFile file) {
    return file.delete();
  }

  @Override
  public List<MyFile> listFiles(MyFile myFile) {
    List<MyFile> children = new ArrayList<MyFile>();
    File[] files = myFile.listFiles();
    // File.listFiles returns null when myFile is not a readable directory, which yields an empty
    // list.
    if (files == null) {
      return children;
    }
    for (File child : files) {
      children.add(new MyFile(child));
    }
    return children;
  }
}
