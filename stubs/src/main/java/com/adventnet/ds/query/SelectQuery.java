// Stand-in for the persistence library's query API (not available here): a select over a base
// table, its joins and a criteria.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    Table getBaseTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    Criteria getCriteria();

    /** The FROM clause with its joins. */
    default String getFromSQL() {
        StringBuilder sql = new StringBuilder(getBaseTable().getTableName());
        for (Join join : getJoins()) {
            sql.append(join.toSQL());
        }
        return sql.toString();
    }
}
