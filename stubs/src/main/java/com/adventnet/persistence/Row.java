// Stand-in for the persistence library's row (not available here): the column values of one row
// of a table, column names compared ignoring case.
package com.adventnet.persistence;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class Row {
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Row(String tableName) {
        this.tableName = tableName;
    }

    public String getTableName() {
        return tableName;
    }

    /** The columns set on this row, by upper-case name. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object get(String column) {
        return values.get(column.toUpperCase(Locale.ROOT));
    }

    public void set(String column, Object value) {
        values.put(column.toUpperCase(Locale.ROOT), value);
    }

    public String getString(String column) {
        Object value = get(column);
        return value == null ? null : value.toString();
    }

    public Long getLong(String column) {
        Object value = get(column);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
