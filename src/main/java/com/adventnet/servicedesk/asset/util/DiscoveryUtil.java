/*
 * Two checks that decide whether a workstation may be scanned, each made by a single query on its
 * name: an entry in ScanExcludeList, or a resource state whose ISSCANDISABLED is true. A shared
 * instance is returned by getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * Rules on which workstations may be scanned.
 */
public class DiscoveryUtil {
    private static DiscoveryUtil discoveryUtil = new DiscoveryUtil();

    public static DiscoveryUtil getInstance() {
        return discoveryUtil;
    }

    /** True when the device name is in ScanExcludeList (any case). */
    public Boolean isExcludeFromScan(String wsName) throws DataAccessException {
        // Any DEVICENAME returned means a matching row exists; no row gives null and so false.
        return DBUtilities.getInstance().getResultObject("ScanExcludeList", new Criteria(Column.getColumn("ScanExcludeList", "DEVICENAME"), wsName, 0, false), "DEVICENAME") != null;
    }

    /** True when the workstation's state has scanning disabled. */
    public Boolean isScanDisabled(String wsName) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
        // The join brings in the state row. A name with no workstation, or a workstation with no
        // state, yields no value, which counts as not disabled.
        query.addJoin(new Join("Resources", "ResourceState", new String[]{"RESOURCESTATEID"}, new String[]{"RESOURCESTATEID"}, 1));
        query.addSelectColumn(Column.getColumn("ResourceState", "ISSCANDISABLED"));
        query.setCriteria(new Criteria(Column.getColumn("Resources", "RESOURCENAME"), wsName, 0));
        // Boolean.TRUE.equals turns a missing or null value into false; if several workstations
        // share the name, only the first value is read.
        return Boolean.TRUE.equals(DataAccessUtil.getInstance().get(query).getFirstValue("ResourceState", "ISSCANDISABLED"));
    }
}
