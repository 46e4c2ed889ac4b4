// Stand-in for the persistence library's query API (not available here): a column of a table;
// the column name "*" stands for every column of the table.
package com.adventnet.ds.query;

public class Column {
    private final String tableName;
    private final String columnName;

    public Column(String tableName, String columnName) {
        this.tableName = tableName;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableName, String columnName) {
        return new Column(tableName, columnName);
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }
}
