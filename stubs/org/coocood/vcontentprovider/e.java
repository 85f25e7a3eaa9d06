package org.coocood.vcontentprovider;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the content provider library's view creation: a child table joined to parent tables
 * on child columns; parent columns appear under the parent's prefix (its _id as prefix + "_id").
 */
public class e {

    final String name;
    final d child;
    final String idColumn;
    final List<Object[]> joins = new ArrayList<Object[]>();

    public e(String name, d child) {
        this(name, child, null);
    }

    /** @param idColumn the child column that serves as the view's _id */
    public e(String name, d child, String idColumn) {
        this.name = name;
        this.child = child;
        this.idColumn = idColumn;
    }

    public e a(String onColumn, d parent) {
        return a(onColumn, parent, null, null);
    }

    /** INNER JOIN parent ON child.onColumn = parent.parentColumn (null: _id). */
    public e a(String onColumn, d parent, String parentColumn, String prefix) {
        joins.add(new Object[] { "INNER", onColumn, parent, parentColumn, prefix });
        return this;
    }

    public e b(String onColumn, d parent) {
        return b(onColumn, parent, null, null);
    }

    /** LEFT JOIN, as {@link #a(String, d, String, String)}. */
    public e b(String onColumn, d parent, String parentColumn, String prefix) {
        joins.add(new Object[] { "LEFT", onColumn, parent, parentColumn, prefix });
        return this;
    }

    boolean uses(String table) {
        if (child.name.equals(table)) {
            return true;
        }
        for (Object[] join : joins) {
            if (((d) join[2]).name.equals(table)) {
                return true;
            }
        }
        return false;
    }

    String createSql() {
        Set<String> names = new LinkedHashSet<String>();
        List<String> cols = new ArrayList<String>();
        if (idColumn != null) {
            names.add("_id");
            cols.add("t0." + idColumn + " AS _id");
        }
        for (String col : child.columnNames()) {
            if (names.add(col)) {
                cols.add("t0." + col + " AS " + col);
            }
        }
        StringBuilder from = new StringBuilder(" FROM ").append(child.name).append(" AS t0");
        int i = 1;
        for (Object[] join : joins) {
            d parent = (d) join[2];
            String prefix = (String) join[4];
            String alias = "t" + i++;
            for (String col : parent.columnNames()) {
                String as = prefix == null ? col : prefix + col;
                if ((prefix != null || !"_id".equals(col)) && names.add(as)) {
                    cols.add(alias + "." + col + " AS " + as);
                }
            }
            from.append(' ').append(join[0]).append(" JOIN ").append(parent.name).append(" AS ").append(alias)
                    .append(" ON t0.").append(join[1]).append('=').append(alias).append('.')
                    .append(join[3] == null ? "_id" : join[3]);
        }
        return "CREATE VIEW " + name + " AS SELECT " + android.text.TextUtils.join(", ", cols) + from;
    }
}
