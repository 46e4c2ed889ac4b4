/*
 * Drives /WS.do through the security filter and the ActionServlet to check the scan action. A scan
 * of an allowed workstation stores this machine's processor count and OS name in its SystemInfo
 * row and keeps its model. An excluded or scan-disabled workstation gets an info message and an
 * ErrorLog entry, and bad parameters get failure messages. Users without the role or the
 * workstation's site land on AuthError.jsp. The three workstations are inserted once for the
 * class, so every test shares the same rows and counts.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ActionTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class WSActionTest extends ActionTestSupport {
    private static final String[] ADMIN = {"SDAdmin"};
    private static final String[] TECHNICIAN = {"Technician", "Scan Now"};

    @BeforeAll
    void workstations() throws Exception {
        // Workstation 101 is in site 1 and has a SystemInfo row. 102 is in site 2 and its name is
        // listed in upper case in ScanExcludeList, so the expected exclusion matches regardless of
        // case. 103 has state 4 and no site.
        sql("INSERT INTO Resources (RESOURCEID, RESOURCENAME, RESOURCESTATEID, SITEID) VALUES (101, 'ws-one', 1, 1), (102, 'ws-excluded', 1, 2), (103, 'ws-expired', 4, NULL);"
            + "INSERT INTO SystemInfo (WORKSTATIONID, MODEL) VALUES (101, 'Desktop'); INSERT INTO ScanExcludeList VALUES ('WS-EXCLUDED')");
    }

    private MockHttpServletRequest scan(String user, String[] roles, String... params) throws Exception {
        return perform("GET", "/WS.do", user, roles, params);
    }

    @Test
    void scanNowStoresWhatTheDeviceReports() throws Exception {
        MockHttpServletRequest request = scan("technician", TECHNICIAN, "action", "scan", "wsId", "101");
        assertEquals("/jsp/Messages.jsp", request.getAttribute("forward"));
        assertEquals("Workstation ws-one scanned successfully.", request.getAttribute("operation_success"));
        // The scan reports the JVM's own machine, so the expected values come from Runtime and
        // os.name rather than fixed numbers; startsWith allows more text after the OS name.
        assertEquals(Runtime.getRuntime().availableProcessors(), value("SELECT PROCESSORCOUNT FROM SystemInfo WHERE WORKSTATIONID = 101"));
        assertTrue(value("SELECT OSNAME FROM SystemInfo WHERE WORKSTATIONID = 101").toString().startsWith(System.getProperty("os.name")));
        // The model inserted before the scan survives it.
        assertEquals("Desktop", value("SELECT MODEL FROM SystemInfo WHERE WORKSTATIONID = 101"));
    }

    @Test
    void excludedAndScanDisabledWorkstationsAreLoggedNotScanned() throws Exception {
        assertEquals("The workstation is in the scan exclusion list, so it was not scanned.",
            scan("administrator", ADMIN, "action", "scan", "wsId", "102").getAttribute("operation_info"));
        assertEquals("Scanning is disabled for the state of this workstation, so it was not scanned.",
            scan("administrator", ADMIN, "action", "scan", "wsId", "103").getAttribute("operation_info"));
        // Both refusals above were made by the administrator, and each is expected to be logged
        // under user id 1.
        assertEquals(2L, value("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE LIKE 'Excluded Device from Scan now%' AND USERID = 1"));
        // value gives null both when no row exists and when the column is null; 102 and 103 were
        // inserted without SystemInfo rows, so this holds unless a scan created one with a time.
        assertNull(value("SELECT LASTSCANTIME FROM SystemInfo WHERE WORKSTATIONID IN (102, 103)"));
    }

    @Test
    void missingActionAndMissingIdAreReported() throws Exception {
        assertEquals("Invalid action triggered", scan("administrator", ADMIN, "wsId", "101").getAttribute("operation_failed"));
        assertEquals("The workstation id is missing.", scan("administrator", ADMIN, "action", "scan").getAttribute("operation_failed"));
        // "ws-one" is a name, not a numeric id, and yields the general failure rather than the
        // message about an absent id.
        assertEquals("General failure while scanning the workstation.", scan("administrator", ADMIN, "action", "scan", "wsId", "ws-one").getAttribute("operation_failed"));
    }

    @Test
    void scanNeedsThePermissionAndTheWorkstationsSite() throws Exception {
        assertEquals("/jsp/AuthError.jsp", scan("requester", new String[0], "action", "scan", "wsId", "101").getAttribute("forward"));
        // The technician holds the scan role, yet 102 lies in site 2. The reply is AuthError with
        // technicianAllowed set to the string "false".
        MockHttpServletRequest otherSite = scan("technician", TECHNICIAN, "action", "scan", "wsId", "102");
        assertEquals("/jsp/AuthError.jsp", otherSite.getAttribute("forward"));
        assertEquals("false", otherSite.getAttribute("technicianAllowed"));
        assertEquals("/jsp/AuthError.jsp", scan("technician", TECHNICIAN, "action", "scan", "wsId", "103").getAttribute("forward"));
        // 103 has no site; the "Resources not in any site" role lets the user scan it, even
        // without the Technician role.
        assertEquals("/jsp/Messages.jsp", scan("technician", new String[]{"Scan Now", "Resources not in any site"}, "action", "scan", "wsId", "103").getAttribute("forward"));
    }
}
