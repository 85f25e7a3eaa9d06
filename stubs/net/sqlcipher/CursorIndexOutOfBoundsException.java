package net.sqlcipher;

/** Stand-in for SQLCipher's CursorIndexOutOfBoundsException: the host's android.database one. */
public class CursorIndexOutOfBoundsException extends android.database.CursorIndexOutOfBoundsException {

    public CursorIndexOutOfBoundsException(String message) {
        super(message);
    }
}
