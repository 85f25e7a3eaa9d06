package org.coocood.vcontentprovider;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the content provider library's database version: the statements one schema version adds. */
public class a {

    final int version;
    final List<d> tables = new ArrayList<d>();
    final List<String> statements = new ArrayList<String>();

    public a(int version) {
        this.version = version;
    }

    /** Creates the table in this version. */
    public a a(d table) {
        tables.add(table);
        return this;
    }

    public void a(d table, String col, Long def) {
        addColumn(table, new VTableColumn(col, "INTEGER", false, def, false, null, null));
    }

    public void a(d table, String col, String def, boolean nocase) {
        addColumn(table, new VTableColumn(col, "TEXT", false, def, nocase, null, null));
    }

    public void a(d table, String col, String parent, VTableColumn.OnCascade cascade) {
        addColumn(table, new VTableColumn(col, "INTEGER", false, null, false, parent, cascade));
        statements.add(table.index(new String[] { col }, false));
    }

    private void addColumn(d table, VTableColumn column) {
        table.added.add(column);
        statements.add("ALTER TABLE " + table.name + " ADD COLUMN " + column.sql());
    }
}
