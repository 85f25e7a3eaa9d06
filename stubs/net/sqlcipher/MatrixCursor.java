package net.sqlcipher;

/** Stand-in for SQLCipher's MatrixCursor: the host's android.database.MatrixCursor. */
public class MatrixCursor extends android.database.MatrixCursor {

    public MatrixCursor(String[] columnNames) {
        super(columnNames);
    }
}
