package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Settings that sites copy from the default ones (SiteDefaultSettings; config 3 is departments).
 */
public class AdminOperationalUtil {
    private static AdminOperationalUtil adminOperationalUtil = new AdminOperationalUtil();

    public static AdminOperationalUtil getInstance() {
        return adminOperationalUtil;
    }

    /** The ids of the sites that copy the default settings of the config. */
    public ArrayList getCopyDefaultSettingsSites(Integer configId) throws DataAccessException {
        ArrayList sites = new ArrayList();
        Iterator rows = DataAccessUtil.getInstance().get("SiteDefaultSettings", new Criteria(Column.getColumn("SiteDefaultSettings", "CONFIGID"), configId, 0)).getRows("SiteDefaultSettings");
        while (rows.hasNext()) {
            sites.add(((Row) rows.next()).get("SITEID"));
        }
        return sites;
    }

    /**
     * Logs that the configuration was added to the sites that copy the defaults: the sites of the
     * rows that the criteria selects, and the CIs created there.
     */
    public void addConfigToReferedSites(DataObject configDO, String module, Criteria criteria, ArrayList ciIds) throws DataAccessException {
        ArrayList sites = new ArrayList();
        String table = criteria.getColumn().getTableName();
        Iterator rows = DataAccessUtil.getInstance().get(table, criteria).getRows(table);
        while (rows.hasNext()) {
            sites.add(((Row) rows.next()).get("SITEID"));
        }
        ServiceDeskUtil.getInstance().populateSystemLog("Admin", module, module + " added to the sites that copy default settings: " + sites, "CIs " + ciIds, 2, 1);
    }
}
