// Stand-in for the persistence library's data object (not available here): rows grouped by
// table, in the order they were added; table names compared ignoring case.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class DataObject {
    private final List<Row> rows = new ArrayList<>();

    public void addRow(Row row) {
        rows.add(row);
    }

    /** Every row, in the order added. */
    public List<Row> getAllRows() {
        return Collections.unmodifiableList(rows);
    }

    private List<Row> rowsOf(String table) {
        List<Row> found = new ArrayList<>();
        for (Row row : rows) {
            if (row.getTableName().equalsIgnoreCase(table)) {
                found.add(row);
            }
        }
        return found;
    }

    public Row getFirstRow(String table) {
        return getRow(table);
    }

    public Row getRow(String table) {
        List<Row> found = rowsOf(table);
        return found.isEmpty() ? null : found.get(0);
    }

    public Row getRow(String table, Criteria criteria) {
        for (Row row : rowsOf(table)) {
            if (criteria.matches(row)) {
                return row;
            }
        }
        return null;
    }

    public Iterator getRows(String table) {
        return rowsOf(table).iterator();
    }

    public boolean containsTable(String table) {
        return getRow(table) != null;
    }

    public Object getFirstValue(String table, String column) {
        Row row = getRow(table);
        return row == null ? null : row.get(column);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }
}
