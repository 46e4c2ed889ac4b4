/*
 * Wraps three DataAccess calls that each act on one column or one criteria, so callers need not
 * build a query themselves. A shared instance serves them, and it holds no state.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;

import java.util.Collections;

/**
 * Single-column reads, updates and deletes by criteria.
 */
public class DBUtilities {
    private static DBUtilities dbUtilities = new DBUtilities();

    public static DBUtilities getInstance() {
        return dbUtilities;
    }

    /** The column's value in the first row the criteria selects, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws DataAccessException {
        // Only the requested column is selected, and getFirstValue then takes its value from the
        // first matching row.
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.addSelectColumn(Column.getColumn(tableName, columnName));
        query.setCriteria(criteria);
        return DataAccess.get(query).getFirstValue(tableName, columnName);
    }

    /**
     * Sets the single column to value in every row that the criteria selects.
     */
    public void updateColumnStatus(String tableName, String columnName, Object value, Criteria criteria) throws DataAccessException {
        DataAccess.update(tableName, Collections.singletonMap(columnName, value), criteria);
    }

    /**
     * Deletes every row the criteria selects; no table name is passed, so the table comes from the
     * criteria's column.
     */
    public void deleteRecord(Criteria criteria) throws DataAccessException {
        DataAccess.delete(criteria);
    }
}
