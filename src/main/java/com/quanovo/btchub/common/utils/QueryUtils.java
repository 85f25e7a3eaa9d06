/*
 * Small helpers for content provider access: converting booleans and ids to the 0/1 integers and
 * string selection arguments that queries expect, building IN clauses, reading cursor and
 * ContentValues columns with null-aware defaults, and running one-column queries through the App
 * context's ContentResolver. Each query helper closes its cursor in a finally block, so results
 * are copied out before returning.
 */
package com.quanovo.btchub.common.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.quanovo.btchub.App;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class QueryUtils {

    private static final String TAG = QueryUtils.class.getSimpleName();

    public static final String[] ID_PROJECTION = new String[]{"_id"};

    public static int toInt(boolean b) {
        return b ? 1 : 0;
    }

    /**
     * Only exactly 1 is true; 2 or -1 give false.
     */
    public static boolean toBoolean(int i) {
        return i == 1;
    }

    public static String[] intArgs(int id) {
        return new String[] { String.valueOf(id) };
    }

    public static String[] longArgs(long id) {
        return new String[] { String.valueOf(id) };
    }

    public static String[] stringArgs(String arg) {
        return new String[] { arg };
    }

    public static String[] idArgs(List<Integer> ids) {
        String[] args = new String[ids.size()];
        for (int i = 0; i < args.length; i++) {
            args[i] = String.valueOf(ids.get(i));
        }
        return args;
    }

    /**
     * Count 3 gives " IN (?,?,?)" and count 0 gives " IN ()"; pair it with idArgs on the same list
     * so placeholders and arguments line up.
     */
    public static String placeholders(int count) {
        StringBuilder placeholders = new StringBuilder(count * 2);

        for (int i = 0; i < count; i++) {
            if (i > 0) {
                placeholders.append(',');
            }

            placeholders.append('?');
        }

        return " IN (" + placeholders + ")";
    }

    /**
     * Returns null when the column is absent, unlike getIntColumn, which throws.
     */
    public static String getStringColumn(Cursor cursor, String columnName) {
        int columnIndex = cursor.getColumnIndex(columnName);

        return (columnIndex != -1) ? cursor.getString(columnIndex) : null;
    }

    /**
     * Throws for an unknown column; returns null for a SQL NULL rather than 0.
     */
    public static Integer getIntColumn(Cursor cursor, String columnName) {
        Integer value = null;

        int columnIndex = cursor.getColumnIndexOrThrow(columnName);

        if (!cursor.isNull(columnIndex)) {
            value = cursor.getInt(columnIndex);
        }

        return value;
    }

    /**
     * Missing keys or values that don't convert to Integer read as 0.
     */
    public static int getIntValue(ContentValues values, String key) {
        Integer intValue = values.getAsInteger(key);
        return (intValue != null) ? intValue.intValue() : 0;
    }

    /**
     * A null column defaults to _id; a null cursor yields an empty list rather than null, and ids
     * keep the cursor's sort order.
     */
    public static List<Integer> queryIdList(Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            if (column == null)
                column = "_id";
            cursor = App.getContext().getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, sortOrder);

            if (cursor != null) {
                List<Integer> ids = new ArrayList<Integer>(cursor.getCount());
                int idIndex = cursor.getColumnIndex(column);
                while(cursor.moveToNext())
                    ids.add(cursor.getInt(idIndex));
                return ids;
            }
            else {
                return new ArrayList<Integer>(0);
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Duplicates collapse and sort order is lost.
     */
    public static Set<Integer> queryIdSet(Uri uri, String column, String selection, String[] selectionArgs, String sortOrder) {
        return new HashSet<Integer>(queryIdList(uri, column, selection, selectionArgs, sortOrder));
    }

    /**
     * Reads only the first row; returns null when the provider gives no cursor or no rows.
     */
    public static Integer queryInt(Uri uri, String column, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToNext()) {
                return cursor.getInt(cursor.getColumnIndex(column));
            }
            else {
                return null;
            }
        }
        finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public static String queryString(Uri uri, String column, String selection, String[] args) {
        Cursor cursor = null;
        try {
            cursor = App.getContext().getContentResolver().query(uri, new String[]{column}, selection, args, null);
            if (null == cursor)
                return null;
            if (cursor.moveToNext())
                return cursor.getString(cursor.getColumnIndex(column));
            return null;
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
    }

    /**
     * Finds an id below every existing one: if MIN(column) is -5 the result is -6, while an empty
     * table or a non-negative minimum gives -2, so results are at most -2 unless the minimum is
     * Integer.MIN_VALUE and the subtraction wraps.
     */
    public static int queryMinId(Uri uri, String column) {
        if (null == column)
            column = "_id";
        Integer result = queryInt(uri, "MIN(" + column + ")", null, null);
        if (null == result || result >= 0)
            return -2;
        return result - 1;
    }

    /**
     * Scans from the start, one move per row, leaving the cursor on the matching or last row; -1
     * means no row has that _id.
     */
    public static int findRowPosition(long rowId, Cursor cursor) {
        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            if (cursor.getInt(cursor.getColumnIndex("_id")) == rowId) {
                return i;
            }
        }
        return -1;
    }
}
