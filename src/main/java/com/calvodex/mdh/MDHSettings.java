package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DBUtilities;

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
}
