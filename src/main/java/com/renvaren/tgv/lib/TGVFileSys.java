/*
 * Bridges storage queries and events to native code: the constructor runs native setup, mount and
 * unmount notices are forwarded as true and false, and getExternalDrivePaths copies the external
 * storage object's drive list into an array, returning null when the object or its list is
 * missing.
 */
package com.renvaren.tgv.lib;

import java.util.List;

public final class TGVFileSys
{
	public TGVFileSys()
	{
		nativeInitFileSys();
	}
	
	public String[] getExternalDrivePaths()
	{
    String[] as_ExternalDrivePaths = null;

    TGVExternalStorage tgvExternalStorageObject = TGVExternalStorage.getTGVExternalStorageObject();

    if(tgvExternalStorageObject != null)
    {
      List<String> externalDriveList = tgvExternalStorageObject.getAllExternalDrives();

      if(externalDriveList != null)
      {
        as_ExternalDrivePaths = new String[externalDriveList.size()];
        externalDriveList.toArray(as_ExternalDrivePaths);
      }
    }

    return as_ExternalDrivePaths;
	}

	public void notifyCardMount()
	{
		nativeNotifyCardEvent(true);
	}
	
	public void notifyCardUnmount()
	{
		nativeNotifyCardEvent(false);
	}
	
	private void closeResources()
	{
		nativeFreeResources();
	}
	
  // Native Methods //
	private native void nativeInitFileSys();
	
	private native void nativeNotifyCardEvent(boolean toBeAddedFlag);
	
	private native void nativeFreeResources();
}
