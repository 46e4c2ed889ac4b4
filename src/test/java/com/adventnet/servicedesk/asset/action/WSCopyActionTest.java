/*
 * Checks /WSCopy.do. A GET shows the copy form, and a POST with copy and a whole-number copyCount
 * creates that many new resources named after the source with a dash suffix. Each copy is audited.
 * A non-numeric count, a cancel, or an unknown id copies nothing. Users lacking CreateInventoryWS
 * or the workstation's site get AuthError.jsp.
 */
package com.adventnet.servicedesk.asset.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.servicedesk.ActionTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class WSCopyActionTest extends ActionTestSupport {
    private static final String[] ADMIN = {"SDAdmin"};
    private static final String[] TECHNICIAN = {"Technician", "CreateInventoryWS"};

    @BeforeAll
    void workstation() throws Exception {
        // Workstation 201 is in site 1, linked to CI 201 and has 4096 of RAM. 202 is in site 2
        // with no CI, so the technician's attempts on it are refused.
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID, SITEID) VALUES (201, 'ws-copy', 2, 1);"
            + "INSERT INTO Resources (RESOURCEID, RESOURCENAME, COMPONENTID, RESOURCESTATEID, SITEID, CIID) VALUES (201, 'ws-copy', 1, 1, 1, 201), (202, 'ws-branch', 1, 1, 2, NULL);"
            + "INSERT INTO SystemInfo (WORKSTATIONID, MODEL, RAM) VALUES (201, 'Desktop', 4096)");
    }

    private MockHttpServletRequest copy(String method, String user, String[] roles, String... params) throws Exception {
        return perform(method, "/WSCopy.do", user, roles, params);
    }

    private long copies(String name) throws Exception {
        // In LIKE, % matches any run of characters, so "ws-copy-3" counts while the source
        // "ws-copy" itself does not.
        return (Long) value("SELECT COUNT(*) FROM Resources WHERE RESOURCENAME LIKE ?", name + "-%");
    }

    @Test
    void copiesTheWorkstationWithItsSystemInfoAndCI() throws Exception {
        MockHttpServletRequest form = copy("GET", "technician", TECHNICIAN, "wsId", "201");
        assertEquals("/jsp/WSCopy.jsp", form.getAttribute("forward"));
        MockHttpServletRequest request = copy("POST", "technician", TECHNICIAN, "wsId", "201", "copyCount", "3", "copy", "Copy");
        assertEquals("/jsp/WSCopy.jsp", request.getAttribute("forward"));
        assertEquals("Workstation copied successfully.", request.getAttribute("operation_success"));
        assertEquals(3L, copies("ws-copy"));
        // The third copy carries the source's RAM in its own SystemInfo row.
        assertEquals(4096L, value("SELECT s.RAM FROM Resources r JOIN SystemInfo s ON s.WORKSTATIONID = r.RESOURCEID WHERE r.RESOURCENAME = 'ws-copy-3'"));
        // The third copy also gets a CI of its own, named like the copy.
        assertEquals("ws-copy-3", value("SELECT c.CINAME FROM Resources r JOIN CI c ON c.CIID = r.CIID WHERE r.RESOURCENAME = 'ws-copy-3'"));
        // Three audit rows in module workstation under user id 2, one per copy, are expected for
        // the technician's request.
        assertEquals(3L, value("SELECT COUNT(*) FROM AdminAuditHistory WHERE MODULE = 'workstation' AND USERID = 2"));
    }

    @Test
    void badCountCancelAndUnknownWorkstationCopyNothing() throws Exception {
        assertEquals("Enter the number of copies as a whole number.",
            copy("POST", "administrator", ADMIN, "wsId", "202", "copyCount", "two", "copy", "Copy").getAttribute("operation_failed"));
        // The cancel button replaces copy: the form is shown again, with no success message and no
        // new resources.
        MockHttpServletRequest cancel = copy("POST", "administrator", ADMIN, "wsId", "202", "copyCount", "2", "cancel", "Cancel");
        assertEquals("/jsp/WSCopy.jsp", cancel.getAttribute("forward"));
        assertNull(cancel.getAttribute("operation_success"));
        assertEquals(0L, copies("ws-branch"));
        // There is no resource 299; the action reports this as a database exception.
        assertEquals("Database exception while copying Workstation.",
            copy("POST", "administrator", ADMIN, "wsId", "299", "copyCount", "1", "copy", "Copy").getAttribute("operation_failed"));
    }

    @Test
    void copyNeedsThePermissionAndTheWorkstationsSite() throws Exception {
        assertEquals("/jsp/AuthError.jsp", copy("GET", "requester", new String[0], "wsId", "201").getAttribute("forward"));
        assertEquals("/jsp/AuthError.jsp", copy("GET", "technician", TECHNICIAN, "wsId", "202").getAttribute("forward"));
        // The zero count below shows the refused POST wrote nothing.
        assertEquals("/jsp/AuthError.jsp", copy("POST", "technician", TECHNICIAN, "wsId", "202", "copyCount", "1", "copy", "Copy").getAttribute("forward"));
        assertEquals(0L, copies("ws-branch"));
    }
}
