package com.renvaren.tgv.lib;

import android.os.Environment;

import java.util.ArrayList;
import java.util.List;

/**
 * The external drives the engine may open and save documents on, found when the object is made.
 * One object is shared; reset it to look again.
 */
public final class TGVExternalStorage
{
    private static TGVExternalStorage instance = null;

    private final List<String> drives = new ArrayList<String>();

    private TGVExternalStorage()
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            drives.add(Environment.getExternalStorageDirectory().getAbsolutePath());
        }
    }

    public static synchronized void resetTGVExternalStorageObject()
    {
        instance = null;
    }

    /**
     * @param dataDir the application's data directory
     * @return the shared object, made on the first call.
     */
    public static synchronized TGVExternalStorage getTGVExternalStorageObject(String dataDir)
    {
        if (instance == null)
        {
            instance = new TGVExternalStorage();
        }
        return instance;
    }

    /**
     * @return the shared object, or null when none has been made since the last reset.
     */
    public static synchronized TGVExternalStorage getTGVExternalStorageObject()
    {
        return instance;
    }

    /**
     * @return the path of the primary external drive, or null when none is mounted.
     */
    public String getPrimaryExternalDrive()
    {
        return drives.isEmpty() ? null : drives.get(0);
    }

    public List<String> getAllExternalDrives()
    {
        return drives;
    }
}
