/*
 * Writes one AdminAuditHistory row per call. The module, operation and entity id come from the
 * parameter map, and the row is stamped with the current time. getInstance hands out the single
 * instance that the class creates.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Map;

/**
 * The audit trail of admin changes (AdminAuditHistory).
 */
public class AdminAuditHistoryUtil {
    private static AdminAuditHistoryUtil adminAuditHistoryUtil = new AdminAuditHistoryUtil();

    public static AdminAuditHistoryUtil getInstance() {
        return adminAuditHistoryUtil;
    }

    /**
     * Records the operation on an entity: parameters module, operation and entityId, and userId
     * (the current user when absent).
     */
    public void populateAdminAuditHistory(DataObject newDO, DataObject oldDO, Map<String, Object> params) throws DataAccessException {
        Row row = new Row("AdminAuditHistory");
        row.set("MODULE", params.get("module"));
        row.set("OPERATION", params.get("operation"));
        row.set("ENTITYID", params.get("entityId"));
        // This uses containsKey rather than a null check, so a map that holds userId mapped to
        // null stores null instead of falling back to the current user.
        row.set("USERID", params.containsKey("userId") ? params.get("userId") : ServiceDeskUtil.getInstance().getUserId());
        // The time is in milliseconds since the epoch, taken when the row is built.
        row.set("AUDITTIME", System.currentTimeMillis());
        // The row goes into a freshly constructed data object, so the add call that follows writes
        // just this one audit row.
        DataObject audit = ResourcesUtil.getInstance().constructDataObject();
        audit.addRow(row);
        ResourcesUtil.getInstance().add(audit);
    }
}
