/*
 * Scans one workstation and records what the device reports. scanDevice looks up the workstation's
 * name in Resources, scans the device by that name, then updates its SystemInfo row, or inserts
 * one when the update touches no row. Last, it leaves the workstation id and a success message on
 * the request. A shared instance is kept in a static field and returned by getInstance, and the
 * class holds no other state besides its logger.
 */
package com.adventnet.servicedesk.asset.discovery;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.MessageFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Scans workstations and stores what the device reports in SystemInfo.
 */
public class NodeDiscovery {
    private static Logger logger = Logger.getLogger(NodeDiscovery.class.getName());
    private static NodeDiscovery nodeDiscovery = new NodeDiscovery();

    public static NodeDiscovery getInstance() {
        return nodeDiscovery;
    }

    /**
     * Scans the workstation by its name and writes its OS, processors, RAM and scan time. The
     * workstation id goes into request attribute wsId and a success message into the request.
     */
    public void scanDevice(Long resourceId, boolean isBulkScan, Object scanCredentials, HttpServletRequest request, String scanType) throws ServiceDeskException, DataAccessException {
        Criteria resourceCr = new Criteria(Column.getColumn("Resources", "RESOURCEID"), resourceId, 0);
        String wsName = (String) DBUtilities.getInstance().getResultObject("Resources", resourceCr, "RESOURCENAME");
        // A resource id with no Resources row stops the method before the device is scanned; the
        // error code is looked up by the name ER_NO_DATA_EXISTS.
        if (wsName == null) {
            ServiceDeskException se = new ServiceDeskException("No workstation with id " + resourceId);
            se.setErrorCode(ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_NO_DATA_EXISTS"));
            throw se;
        }
        logger.log(Level.INFO, "{0} of {1}", new Object[]{scanType, wsName});
        ScannedDevice device = ScannedDevice.scan(wsName);
        // LinkedHashMap keeps the same column order for the update and for the insert built from
        // the same map.
        Map<String, Object> scanned = new LinkedHashMap<>();
        scanned.put("OSNAME", device.getOsName());
        scanned.put("PROCESSORCOUNT", device.getProcessorCount());
        scanned.put("RAM", device.getRamInMB());
        // The time is taken when the row is written, after the scan has returned, in milliseconds
        // since the epoch.
        scanned.put("LASTSCANTIME", System.currentTimeMillis());
        // Update first; a count of 0 means this workstation has no SystemInfo row yet, so one is
        // inserted with the same values plus WORKSTATIONID. For example, the first scan of
        // workstation 42 inserts a row, and later scans overwrite it.
        if (DataAccess.update("SystemInfo", scanned, new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), resourceId, 0)) == 0) {
            Row systemInfo = new Row("SystemInfo");
            systemInfo.set("WORKSTATIONID", resourceId);
            scanned.forEach(systemInfo::set);
            DataObject systemInfoDO = ResourcesUtil.getInstance().constructDataObject();
            systemInfoDO.addRow(systemInfo);
            ResourcesUtil.getInstance().add(systemInfoDO);
        }
        request.setAttribute("wsId", resourceId);
        // The bundle text is formatted with the workstation name as argument 0.
        String message = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.scanWSAction.successMsg");
        ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(message, wsName));
    }
}
