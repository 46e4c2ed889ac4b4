/*
 * Passes reads straight to DataAccess.get, either as a built query or as a table and criteria,
 * through one shared instance.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * Reads rows through the persistence layer.
 */
public class DataAccessUtil {
    private static DataAccessUtil dataAccessUtil = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return dataAccessUtil;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    /**
     * getAllSites passes a null criteria here to read every SiteDefinition row.
     */
    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }
}
