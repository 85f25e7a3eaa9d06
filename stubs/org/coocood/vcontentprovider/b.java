package org.coocood.vcontentprovider;

/** Stand-in for the content provider library's named query: SQL run on its own URI path, and the tables it reads or changes. */
public class b {

    final String name;
    final String sql;
    final d[] tables;

    public b(String name, String sql, d... tables) {
        this.name = name;
        this.sql = sql;
        this.tables = tables;
    }
}
