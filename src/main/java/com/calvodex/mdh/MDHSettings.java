package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings of the helpdesks (HelpDesk rows) of this installation.
 */
public class MDHSettings {
    private static MDHSettings mdhSettings = new MDHSettings();

    public static MDHSettings getInstance() {
        return mdhSettings;
    }

    /** The short name of the current helpdesk. */
    public String getPortalShortNameForHelpdesk() throws DataAccessException {
        return (String) DBUtilities.getInstance().getResultObject("HelpDesk", new Criteria(Column.getColumn("HelpDesk", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), 0), "SHORTNAME");
    }

    /** Helpdesk id to name of every helpdesk. */
    public Map getHelpdeskDetails() throws DataAccessException {
        Map helpdesks = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get("HelpDesk", null).getRows("HelpDesk");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            helpdesks.put(row.get("HELPDESKID"), row.get("NAME"));
        }
        return helpdesks;
    }

    /** More than one helpdesk makes the installation a multi-helpdesk one, with its ESM directory. */
    public boolean isMDHSetup() throws DataAccessException {
        return getHelpdeskDetails().size() > 1;
    }

    public boolean isOrganizationAdmin() {
        return ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin");
    }
}
