package org.coocood.vcontentprovider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the content provider library (coocood VContentProvider, obfuscated fork): a provider
 * over SQLite built from the schema the subclass describes. Path segment 0 names a table, a view or
 * a named query, segment 1 an optional _id. An update whose values hold _id inserts the row when
 * nothing matched. A batch runs in one transaction. Changes notify the table and every view and
 * named query built on it. SQLite errors surface as SQLCipher's exception types.
 */
public abstract class VContentProvider extends ContentProvider {

    private static final String NO_NOTIFICATION_QUERY = "select_query_no_change_notification";
    private static final HashMap<String, d> TABLES = new HashMap<String, d>();

    private final ArrayList<a> groups = new ArrayList<a>();
    private final HashMap<String, e> views = new HashMap<String, e>();
    private final HashMap<String, b> queries = new HashMap<String, b>();
    private final ThreadLocal<Set<Uri>> batchChanges = new ThreadLocal<Set<Uri>>();
    private SQLiteOpenHelper helper;

    /** Fills the schema groups, views and named queries, and returns the database file name. */
    protected abstract String a(ArrayList<a> tableGroup, HashMap<String, e> views, HashMap<String, b> selectQueryMap);

    /** The columns of a table, usable as a projection on a view whose child it is. */
    public static String[] eG(String table) {
        return Z(table, "");
    }

    /** The columns of a table as a view shows them under the given prefix. */
    public static String[] Z(String table, String prefix) {
        d t = TABLES.get(table);
        List<String> names = t != null ? t.columnNames() : new ArrayList<String>();
        String[] columns = new String[names.size()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = prefix + names.get(i);
        }
        return columns;
    }

    @Override
    public boolean onCreate() {
        String dbName = a(groups, views, queries);
        int version = 1;
        for (a group : groups) {
            version = Math.max(version, group.version);
            for (d table : group.tables) {
                TABLES.put(table.name, table);
            }
        }
        helper = new SQLiteOpenHelper(getContext(), dbName, null, version) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                upgrade(db, 0);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                upgrade(db, oldVersion);
            }
        };
        return true;
    }

    private void upgrade(SQLiteDatabase db, int fromVersion) {
        for (a group : groups) {
            if (group.version <= fromVersion) {
                continue;
            }
            for (d table : group.tables) {
                db.execSQL(table.createSql());
                for (String index : table.indexes) {
                    db.execSQL(index);
                }
            }
            for (String statement : group.statements) {
                db.execSQL(statement);
            }
        }
        for (e view : views.values()) {
            db.execSQL("DROP VIEW IF EXISTS " + view.name);
            db.execSQL(view.createSql());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String name = uri.getPathSegments().get(0);
        try {
            SQLiteDatabase db = database();
            if (NO_NOTIFICATION_QUERY.equals(name)) {
                return db.rawQuery(selection + order(sortOrder), selectionArgs);
            }
            String from = name;
            b named = queries.get(name);
            if (named != null) {
                if (!named.sql.trim().toUpperCase().startsWith("SELECT")) {
                    db.execSQL(named.sql, selectionArgs != null ? selectionArgs : new String[0]);
                    for (d table : named.tables) {
                        notifyChange(uri, table.name);
                    }
                    return new MatrixCursor(new String[] { "_id" });
                }
                from = "(" + named.sql + ")";
            }
            String[] where = where(uri, selection, selectionArgs);
            String columns = projection == null || projection.length == 0 ? "*" : TextUtils.join(", ", projection);
            Cursor cursor = db.rawQuery("SELECT " + columns + " FROM " + from + where[0] + order(sortOrder),
                    argsOf(where, selectionArgs));
            cursor.setNotificationUri(getContext().getContentResolver(), baseUri(uri, name));
            return cursor;
        } catch (SQLException ex) {
            throw translate(ex);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String name = uri.getPathSegments().get(0);
        try {
            long id = database().insertOrThrow(name, null, values);
            notifyChange(uri, name);
            return ContentUris.withAppendedId(baseUri(uri, name), id);
        } catch (SQLException ex) {
            throw translate(ex);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String name = uri.getPathSegments().get(0);
        String[] where = where(uri, selection, selectionArgs);
        try {
            SQLiteDatabase db = database();
            int count = 0;
            if (values.get("_id") == null) {
                count = db.update(name, values, where[0].length() > 0 ? where[0].substring(7) : null, argsOf(where, selectionArgs));
            } else {
                if (where[0].length() > 0) {
                    count = db.update(name, values, where[0].substring(7), argsOf(where, selectionArgs));
                }
                if (count == 0) {
                    count = db.update(name, values, "_id=?", new String[] { values.getAsString("_id") });
                }
                if (count == 0) {
                    db.insertOrThrow(name, null, values);
                    count = 1;
                }
            }
            if (count > 0) {
                notifyChange(uri, name);
            }
            return count;
        } catch (SQLException ex) {
            throw translate(ex);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String name = uri.getPathSegments().get(0);
        String[] where = where(uri, selection, selectionArgs);
        try {
            int count = database().delete(name, where[0].length() > 0 ? where[0].substring(7) : null,
                    argsOf(where, selectionArgs));
            if (count > 0) {
                notifyChange(uri, name);
            }
            return count;
        } catch (SQLException ex) {
            throw translate(ex);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = database();
        Set<Uri> changes = new LinkedHashSet<Uri>();
        batchChanges.set(changes);
        boolean done = false;
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            done = true;
            return results;
        } finally {
            db.endTransaction();
            batchChanges.remove();
            if (done) {
                for (Uri change : changes) {
                    getContext().getContentResolver().notifyChange(change, null, false);
                }
            }
        }
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + uri.getPathSegments().get(0);
    }

    /** [" WHERE ..." or "", id or null]: the selection, and _id=? when the URI names a row. */
    private static String[] where(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        String id = segments.size() > 1 ? segments.get(1) : null;
        String clause = TextUtils.isEmpty(selection) ? "" : "(" + selection + ")";
        if (id != null) {
            clause = clause.length() > 0 ? clause + " AND _id=?" : "_id=?";
        }
        return new String[] { clause.length() > 0 ? " WHERE " + clause : "", id };
    }

    private static String[] argsOf(String[] where, String[] selectionArgs) {
        if (where[1] == null) {
            return selectionArgs;
        }
        int n = selectionArgs != null ? selectionArgs.length : 0;
        String[] args = new String[n + 1];
        if (n > 0) {
            System.arraycopy(selectionArgs, 0, args, 0, n);
        }
        args[n] = where[1];
        return args;
    }

    /** The sort order slot may carry a LIMIT, or only a LIMIT. */
    private static String order(String sortOrder) {
        if (TextUtils.isEmpty(sortOrder) || sortOrder.trim().length() == 0) {
            return "";
        }
        return sortOrder.trim().toUpperCase().startsWith("LIMIT") ? " " + sortOrder : " ORDER BY " + sortOrder;
    }

    private static Uri baseUri(Uri uri, String name) {
        return new Uri.Builder().scheme("content").authority(uri.getAuthority()).appendPath(name).build();
    }

    private void notifyChange(Uri uri, String table) {
        Set<Uri> changes = new LinkedHashSet<Uri>();
        changes.add(baseUri(uri, table));
        for (e view : views.values()) {
            if (view.uses(table)) {
                changes.add(baseUri(uri, view.name));
            }
        }
        for (b named : queries.values()) {
            for (d t : named.tables) {
                if (t.name.equals(table)) {
                    changes.add(baseUri(uri, named.name));
                }
            }
        }
        Set<Uri> batch = batchChanges.get();
        if (batch != null) {
            batch.addAll(changes);
            return;
        }
        for (Uri change : changes) {
            getContext().getContentResolver().notifyChange(change, null, false);
        }
    }

    /** A deleted database file (Context.deleteDatabase) is created afresh on the next call. */
    private synchronized SQLiteDatabase database() {
        if (!getContext().getDatabasePath(helper.getDatabaseName()).exists()) {
            helper.close();
        }
        return helper.getWritableDatabase();
    }

    private static RuntimeException translate(SQLException ex) {
        if (ex instanceof net.sqlcipher.database.SQLiteException) {
            return ex;
        }
        if (ex instanceof SQLiteConstraintException) {
            return new net.sqlcipher.database.SQLiteConstraintException(ex.getMessage(), ex);
        }
        if (ex instanceof android.database.sqlite.SQLiteException) {
            return new net.sqlcipher.database.SQLiteException(ex.getMessage(), ex);
        }
        return ex;
    }
}
