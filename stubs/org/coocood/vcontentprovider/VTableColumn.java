package org.coocood.vcontentprovider;

/** Stand-in for the content provider library's column: one column of a table, as SQL. */
public class VTableColumn {

    public enum OnCascade {
        /** ON DELETE CASCADE and ON UPDATE CASCADE. */
        BOTH,
        /** ON UPDATE CASCADE; a delete of the parent clears the column. */
        UPDATE
    }

    final String name;
    final String type;
    final boolean notNull;
    final Object defaultValue;
    final boolean nocase;
    final String parent;
    final OnCascade cascade;

    VTableColumn(String name, String type, boolean notNull, Object defaultValue, boolean nocase, String parent, OnCascade cascade) {
        this.name = name;
        this.type = type;
        this.notNull = notNull;
        this.defaultValue = defaultValue;
        this.nocase = nocase;
        this.parent = parent;
        this.cascade = cascade;
    }

    String sql() {
        StringBuilder sb = new StringBuilder(name).append(' ').append(type);
        if (notNull) {
            sb.append(" NOT NULL");
        }
        if (defaultValue instanceof String) {
            sb.append(" DEFAULT '").append(((String) defaultValue).replace("'", "''")).append('\'');
        } else if (defaultValue != null) {
            sb.append(" DEFAULT ").append(defaultValue);
        }
        if (nocase) {
            sb.append(" COLLATE NOCASE");
        }
        if (parent != null) {
            sb.append(" REFERENCES ").append(parent).append("(_id) ON UPDATE CASCADE ON DELETE ")
                    .append(cascade == OnCascade.BOTH ? "CASCADE" : notNull ? "NO ACTION" : "SET NULL");
        }
        return sb.toString();
    }
}
