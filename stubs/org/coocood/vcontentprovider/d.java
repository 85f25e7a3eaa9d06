package org.coocood.vcontentprovider;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the content provider library's table creation: a table and its columns and indexes. */
public class d {

    final String name;
    final boolean relation;
    /** Columns of the first CREATE TABLE. */
    final List<VTableColumn> columns = new ArrayList<VTableColumn>();
    /** Columns added later by upgrade groups. */
    final List<VTableColumn> added = new ArrayList<VTableColumn>();
    final List<String> indexes = new ArrayList<String>();

    /**
     * @param relation true for a relation table, which has no _id of its own
     */
    public d(String name, Boolean relation) {
        this.name = name;
        this.relation = relation != null && relation;
    }

    private d add(String col, String type, boolean notNull, Object def, boolean nocase, String parent, VTableColumn.OnCascade cascade) {
        columns.add(new VTableColumn(col, type, notNull, def, nocase, parent, cascade));
        if (parent != null) {
            indexes.add(index(new String[] { col }, false));
        }
        return this;
    }

    public d eJ(String col) {
        return add(col, "TEXT", false, null, false, null, null);
    }

    public d eI(String col) {
        return add(col, "INTEGER", false, null, false, null, null);
    }

    public d eK(String col) {
        return add(col, "REAL", false, null, false, null, null);
    }

    public d c(String col, String def, boolean nocase) {
        return add(col, "TEXT", false, def, nocase, null, null);
    }

    public d ab(String col, String def) {
        return add(col, "TEXT", false, def, false, null, null);
    }

    public d h(String col, boolean nocase) {
        return add(col, "TEXT", false, null, nocase, null, null);
    }

    public d a(String col, Long def) {
        return add(col, "INTEGER", false, def, false, null, null);
    }

    public d a(String col, String parent, VTableColumn.OnCascade cascade) {
        return add(col, "INTEGER", false, null, false, parent, cascade);
    }

    public d b(String col, String parent, VTableColumn.OnCascade cascade) {
        return add(col, "INTEGER", true, null, false, parent, cascade);
    }

    public d a(String[] cols, boolean unique) {
        indexes.add(index(cols, unique));
        return this;
    }

    String index(String[] cols, boolean unique) {
        StringBuilder idx = new StringBuilder(name);
        for (String col : cols) {
            idx.append('_').append(col);
        }
        return "CREATE " + (unique ? "UNIQUE " : "") + "INDEX IF NOT EXISTS idx_" + idx + " ON " + name
                + "(" + android.text.TextUtils.join(",", cols) + ")";
    }

    String createSql() {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
        if (!relation) {
            sb.append("_id INTEGER PRIMARY KEY");
        }
        for (VTableColumn column : columns) {
            if (sb.charAt(sb.length() - 1) != '(') {
                sb.append(", ");
            }
            sb.append(column.sql());
        }
        return sb.append(')').toString();
    }

    /** Every column name of the table as it stands after all upgrades, _id first where there is one. */
    List<String> columnNames() {
        List<String> names = new ArrayList<String>();
        if (!relation) {
            names.add("_id");
        }
        for (VTableColumn column : columns) {
            names.add(column.name);
        }
        for (VTableColumn column : added) {
            names.add(column.name);
        }
        return names;
    }
}
