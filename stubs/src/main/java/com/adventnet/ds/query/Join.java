// Stand-in for the persistence library's query API (not available here): a join of two tables on
// pairs of columns. Type 1 is a left join, the only kind the callers use.
package com.adventnet.ds.query;

public class Join {
    private final String baseTable;
    private final String referencedTable;
    private final String[] baseColumns;
    private final String[] referencedColumns;

    public Join(String baseTable, String referencedTable, String[] baseColumns, String[] referencedColumns, int joinType) {
        this.baseTable = baseTable;
        this.referencedTable = referencedTable;
        this.baseColumns = baseColumns;
        this.referencedColumns = referencedColumns;
    }

    public String getReferencedTable() {
        return referencedTable;
    }

    String toSQL() {
        StringBuilder sql = new StringBuilder(" LEFT JOIN ").append(referencedTable).append(" ON ");
        for (int i = 0; i < baseColumns.length; i++) {
            sql.append(i > 0 ? " AND " : "").append(baseTable).append('.').append(baseColumns[i])
               .append(" = ").append(referencedTable).append('.').append(referencedColumns[i]);
        }
        return sql.toString();
    }
}
