/*
 * Helpers behind the asset screens: site checks for a workstation, product types by category and
 * type, system log rows, and copying a workstation. A copy first reads the source Resources,
 * SystemInfo and CI rows. Then, inside one transaction, each copy adds its CI and Resources rows
 * in one data object, adds a SystemInfo copy keyed by the resource id just generated, and writes
 * an audit entry. Several static methods only forward to ServiceDeskUtil. A shared instance is
 * returned by getInstance.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ErrorLogUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.v3api.utils.AdminAuditHistoryUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Workstation access, copies and log rows of the asset screens.
 */
public class AssetUtil {
    private static Logger logger = Logger.getLogger(AssetUtil.class.getName());
    private static AssetUtil assetUtil = new AssetUtil();

    public static AssetUtil getInstance() {
        return assetUtil;
    }

    public static void addSuccessMessage(HttpServletRequest request, String message) {
        ServiceDeskUtil.addSuccessMessage(request, message);
    }

    public static void handleException(int errorCode, HttpServletRequest request, Hashtable ht) {
        ServiceDeskUtil.getInstance().handleException(errorCode, request, ht);
    }

    /** Rolls back the thread's transaction, if one is active. */
    public static void rollback() {
        ServiceDeskUtil.rollback("While changing the CMDB");
    }

    /** True when the workstation's site is one the user may see. */
    public boolean isUserAllowed(Long userId, Long resourceId) throws DataAccessException {
        // A missing workstation gives false rather than an error, so the site check only ever sees
        // an existing row's SITEID.
        Row resource = DataAccessUtil.getInstance().get("Resources", new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0)).getFirstRow("Resources");
        return resource != null && ServiceDeskUtil.getInstance().isSiteAllowed(userId, (Long) resource.get("SITEID"));
    }

    /** Product type id to name of the product types of the category and type, e.g. IT and Asset. */
    public Map getProductTypesForCMDB(String category, String type) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("ComponentType", "CATEGORY"), category, 0);
        criteria = criteria.and(new Criteria(Column.getColumn("ComponentType", "TYPE"), type, 0));
        // LinkedHashMap keeps the rows in the order the query returned them; a repeated
        // COMPONENTTYPEID would keep its last name.
        Map productTypes = new LinkedHashMap();
        Iterator rows = DataAccessUtil.getInstance().get("ComponentType", criteria).getRows("ComponentType");
        while (rows.hasNext()) {
            Row row = (Row) rows.next();
            productTypes.put(row.get("COMPONENTTYPEID"), row.get("COMPONENTTYPENAME"));
        }
        return productTypes;
    }

    /** A system log row of the module for the current user. */
    public Row getErrorRow(String message, String module, String details) throws DataAccessException {
        // The entity name is fixed to "Workstation", whatever module is passed.
        return ErrorLogUtil.getInstance().getErrorRow(module, "Workstation", message, details, 2, 0, ServiceDeskUtil.getInstance().getUserId());
    }

    /**
     * Adds count copies of the workstation, with its SystemInfo and CI, named "name-1" to
     * "name-count", in one transaction, and audits each copy for the user.
     */
    public void handleCopyWorkstation(Long wsId, int count, Long userId) throws Exception {
        Criteria resourceCr = new Criteria(Column.getColumn("Resources", "RESOURCEID"), wsId, 0);
        Row resource = DataAccessUtil.getInstance().get("Resources", resourceCr).getFirstRow("Resources");
        // Checked before the transaction starts, so an unknown id fails before any copy is
        // attempted.
        if (resource == null) {
            throw new DataAccessException("No workstation with id " + wsId);
        }
        // SystemInfo and CI may be absent; a copy then simply lacks that row.
        Row systemInfo = DataAccessUtil.getInstance().get("SystemInfo", new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), wsId, 0)).getFirstRow("SystemInfo");
        Row ci = DataAccessUtil.getInstance().get("CI", new Criteria(Column.getColumn("CI", "CIID"), resource.get("CIID"), 0)).getFirstRow("CI");
        // All copies are added in this one transaction. For example, count 3 on PC01 makes PC01-1,
        // PC01-2 and PC01-3. A count of 0 or less adds nothing but is still logged.
        ResourcesUtil.getInstance().inTransaction("While copying workstation " + wsId, () -> {
            for (int i = 1; i <= count; i++) {
                String name = resource.get("RESOURCENAME") + "-" + i;
                DataObject copy = ResourcesUtil.getInstance().constructDataObject();
                if (ci != null) {
                    // CIID is left out so that the copy gets a new id instead of reusing the
                    // source CI's; the CI copy takes the same name as the resource copy.
                    Row ciCopy = copyRow(ci, "CIID");
                    ciCopy.set("CINAME", name);
                    copy.addRow(ciCopy);
                }
                // RESOURCEID and CIID are left out so that the copy gets a new id and refers to
                // the CI copy added in the same data object.
                Row resourceCopy = copyRow(resource, "RESOURCEID", "CIID");
                resourceCopy.set("RESOURCENAME", name);
                copy.addRow(resourceCopy);
                // This add has to come first, because the generated RESOURCEID of resourceCopy is
                // read below for SystemInfo and for the audit entry.
                ResourcesUtil.getInstance().add(copy);
                if (systemInfo != null) {
                    Row systemInfoCopy = copyRow(systemInfo, "WORKSTATIONID");
                    systemInfoCopy.set("WORKSTATIONID", resourceCopy.get("RESOURCEID"));
                    DataObject systemInfoDO = ResourcesUtil.getInstance().constructDataObject();
                    systemInfoDO.addRow(systemInfoCopy);
                    ResourcesUtil.getInstance().add(systemInfoDO);
                }
                Map<String, Object> params = new HashMap<String, Object>();
                params.put("module", "workstation");
                params.put("operation", "copy");
                params.put("entityId", resourceCopy.get("RESOURCEID"));
                params.put("userId", userId);
                // The audit gets the data object holding the CI and resource copies, not the
                // SystemInfo copy.
                AdminAuditHistoryUtil.getInstance().populateAdminAuditHistory(copy, null, params);
            }
        });
        logger.log(Level.INFO, "Workstation {0} copied {1} times", new Object[]{wsId, count});
    }

    /** A new row of the same table with the values of the given row, less the named columns. */
    private Row copyRow(Row row, String... skipped) {
        Row copy = new Row(row.getTableName());
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            // A skipped name that is not a column of the row has no effect; every other column's
            // value is carried over unchanged.
            if (!Arrays.asList(skipped).contains(value.getKey())) {
                copy.set(value.getKey(), value.getValue());
            }
        }
        return copy;
    }

    public Map getUserSites(Long userId) throws DataAccessException {
        return ServiceDeskUtil.getInstance().getUserSites(userId);
    }

    public Map getAllSites() throws DataAccessException {
        return ServiceDeskUtil.getInstance().getAllSites();
    }
}
