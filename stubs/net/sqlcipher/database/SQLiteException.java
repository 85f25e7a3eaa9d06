package net.sqlcipher.database;

/** Stand-in for SQLCipher's SQLiteException, raised for the host's android.database.sqlite errors. */
public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }
}
