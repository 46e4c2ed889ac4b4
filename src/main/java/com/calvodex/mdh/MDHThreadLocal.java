package com.calvodex.mdh;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * The helpdesk that the current request works in.
 */
public class MDHThreadLocal {
    /** The helpdesk of the request's PORTALID parameter, else the first helpdesk. */
    public static Long getHelpdesk() throws DataAccessException {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        String portalId = request == null ? null : request.getParameter("PORTALID");
        if (portalId != null) {
            return Long.valueOf(portalId);
        }
        return (Long) DataAccessUtil.getInstance().get("HelpDesk", null).getFirstValue("HelpDesk", "HELPDESKID");
    }
}
