package net.sqlcipher.database;

/** Stand-in for SQLCipher's SQLiteConstraintException, raised for the host's constraint failures. */
public class SQLiteConstraintException extends SQLiteException {

    public SQLiteConstraintException(String message, Throwable cause) {
        super(message, cause);
    }
}
