// Stand-in for the persistence library's query API (not available here): conditions on columns,
// turned into SQL with bound parameters, or evaluated on rows already loaded.
// Comparators: 0 equal (null: IS NULL), 1 not equal (null: IS NOT NULL), 8 IN (an array value).
package com.adventnet.ds.query;

import com.adventnet.persistence.Row;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class Criteria {
    private final Column column;
    private final Object value;
    private final int comparator;
    private final boolean caseSensitive;
    private final List<Criteria> others = new ArrayList<>();

    public Criteria(Column column, Object value, int comparator) {
        this(column, value, comparator, true);
    }

    public Criteria(Column column, Object value, int comparator, boolean caseSensitive) {
        this.column = column;
        this.value = value;
        this.comparator = comparator;
        this.caseSensitive = caseSensitive;
    }

    public Criteria and(Criteria criteria) {
        others.add(criteria);
        return this;
    }

    public Column getColumn() {
        return column;
    }

    /** The WHERE condition; each value is appended to params in order, as {Column, value}. */
    public String toSQL(List<Object[]> params) {
        String name = column.getTableName() + "." + column.getColumnName();
        String sql;
        if (comparator == 8) {
            Object[] values = (Object[]) value;
            StringBuilder in = new StringBuilder();
            for (Object each : values) {
                in.append(in.length() > 0 ? ", ?" : "?");
                params.add(new Object[]{column, each});
            }
            sql = values.length == 0 ? "1 = 0" : name + " IN (" + in + ")";
        } else if (value == null) {
            sql = name + (comparator == 1 ? " IS NOT NULL" : " IS NULL");
        } else {
            params.add(new Object[]{column, value});
            String operator = comparator == 1 ? " <> " : " = ";
            sql = !caseSensitive && value instanceof String
                ? "UPPER(CAST(" + name + " AS VARCHAR))" + operator + "UPPER(?)" : name + operator + "?";
        }
        for (Criteria other : others) {
            sql = sql + " AND " + other.toSQL(params);
        }
        return sql;
    }

    /** Evaluates the criteria on a row of the criteria's table. */
    public boolean matches(Row row) {
        Object actual = row.get(column.getColumnName());
        boolean result;
        if (comparator == 8) {
            result = false;
            for (Object each : (Object[]) value) {
                result = result || same(actual, each);
            }
        } else {
            result = same(actual, value) != (comparator == 1);
        }
        for (Criteria other : others) {
            result = result && other.matches(row);
        }
        return result;
    }

    private boolean same(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == expected;
        }
        if (actual instanceof Number || expected instanceof Number) {
            try {
                return new BigDecimal(actual.toString()).compareTo(new BigDecimal(expected.toString())) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return caseSensitive ? actual.toString().equals(expected.toString()) : actual.toString().equalsIgnoreCase(expected.toString());
    }
}
