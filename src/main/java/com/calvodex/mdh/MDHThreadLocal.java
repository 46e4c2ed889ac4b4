package com.calvodex.mdh;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import javax.servlet.http.HttpServletRequest;

/**
 * The helpdesk that the current request works in. What is set is kept on the current request, so
 * it ends with the request.
 */
public class MDHThreadLocal {
    /** The helpdesk set for the request, else that of its PORTALID parameter, else the first helpdesk. */
    public static Long getHelpdesk() throws DataAccessException {
        HttpServletRequest request = SecurityUtil.getCurrentRequest();
        if (request != null && request.getAttribute("MDH_HELPDESK_ID") != null) {
            return (Long) request.getAttribute("MDH_HELPDESK_ID");
        }
        String portalId = request == null ? null : request.getParameter("PORTALID");
        if (portalId != null) {
            return Long.valueOf(portalId);
        }
        return (Long) DataAccessUtil.getInstance().get("HelpDesk", null).getFirstValue("HelpDesk", "HELPDESKID");
    }

    public static void setHelpdeskId(Long helpdeskId) {
        SecurityUtil.getCurrentRequest().setAttribute("MDH_HELPDESK_ID", helpdeskId);
    }

    /** Whether the user's checks against the helpdesk are skipped for the rest of the request. */
    public static void setUserSkipValidation(boolean skipValidation) {
        SecurityUtil.getCurrentRequest().setAttribute("MDH_SKIP_VALIDATION", skipValidation);
    }
}
