package net.sqlcipher.database;

import android.content.Context;

/** Stand-in for SQLCipher's SQLiteDatabase: the host's android.database.sqlite does the work, no native library to load. */
public class SQLiteDatabase {

    public static void loadLibs(Context context) {
    }
}
