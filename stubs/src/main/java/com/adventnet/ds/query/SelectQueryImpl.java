// Stand-in for the persistence library's query API (not available here).
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public Criteria getCriteria() {
        return criteria;
    }
}
