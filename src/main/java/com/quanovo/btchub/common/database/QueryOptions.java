/*
 * Mutable holder for a sort column, sort direction, limit and offset. Limit and offset start at
 * -1, ascending starts at true and orderBy at null.
 */
package com.quanovo.btchub.common.database;

public class QueryOptions {
    public String orderBy;
    public int limit = -1;
    public int offset = -1;
    public boolean ascending = true;

    public QueryOptions() {}
    public QueryOptions(int limit, int offset) {
        this.limit = limit;
        this.offset = offset;
    }

    public QueryOptions(String orderBy, boolean ascending) {
        this.orderBy = orderBy;
        this.ascending = ascending;
    }

}
