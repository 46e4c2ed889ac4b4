/*
 * Checks /AddInstanceAttribute.do on CI 401 in site 1 and CI 402 in site 2. A GET shows the form
 * with the CI's name, and a POST with save stores a trimmed name and value pair. Action
 * delete_Instance_Attribute removes a pair by its primary key. Save and delete both forward to
 * Messages.jsp with the outcome and ciId in the query string, and the technician is refused the
 * site 2 CI.
 */
package com.adventnet.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.adventnet.servicedesk.ActionTestSupport;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class AddInstanceAttributeActionTest extends ActionTestSupport {
    private static final String[] ADMIN = {"SDAdmin"};
    private static final String[] TECHNICIAN = {"Technician"};
    /**
     * This is the start of every forward after a save or delete; the message follows unencoded, so
     * the expected strings contain spaces.
     */
    private static final String DETAILS = "/jsp/Messages.jsp?reloadWsDetails=true&loadDetailsPageAlone=true&";

    @BeforeAll
    void cis() throws Exception {
        sql("INSERT INTO CI (CIID, CINAME, CITYPEID, SITEID) VALUES (401, 'router-1', 1, 1), (402, 'router-2', 1, 2)");
    }

    private MockHttpServletRequest attributes(String method, String user, String[] roles, String... params) throws Exception {
        return perform(method, "/AddInstanceAttribute.do", user, roles, params);
    }

    @Test
    void showsTheFormAndAddsAnAttribute() throws Exception {
        MockHttpServletRequest form = attributes("GET", "technician", TECHNICIAN, "ciId", "401");
        assertEquals("/jsp/AddInstanceAttribute.jsp", form.getAttribute("forward"));
        assertEquals("router-1", form.getAttribute("ciName"));
        // The name " Rack " and value "R12 " are stored trimmed, as the query below expects.
        MockHttpServletRequest saved = attributes("POST", "administrator", ADMIN, "ciId", "401", "labelName", " Rack ", "labelValue", "R12 ", "save", "Add");
        assertEquals(DETAILS + "operation_success=Instance attribute added successfully.&ciId=401", saved.getAttribute("forward"));
        assertEquals("Rack=R12", value("SELECT ATTRIBUTENAME || '=' || ATTRIBUTEVALUE FROM InstanceAttributes WHERE CIID = 401"));
    }

    @Test
    void deletesAnAttributeOrReportsTheFailure() throws Exception {
        // The attribute is inserted directly with key 411 so that the delete can name it.
        sql("INSERT INTO InstanceAttributes (PRIMARYKEYID, CIID, ATTRIBUTENAME, ATTRIBUTEVALUE) VALUES (411, 402, 'Port', '8')");
        assertEquals(DETAILS + "operation_success=Instance attribute deleted successfully.&ciId=402",
            attributes("GET", "administrator", ADMIN, "action", "delete_Instance_Attribute", "primarykeyid", "411", "ciId", "402").getAttribute("forward"));
        assertEquals(0L, value("SELECT COUNT(*) FROM InstanceAttributes WHERE PRIMARYKEYID = 411"));
        // A primarykeyid that is not a number yields the failure message, still forwarded with the
        // ciId.
        assertEquals(DETAILS + "operation_failed=The instance attribute could not be deleted.&ciId=402",
            attributes("GET", "administrator", ADMIN, "action", "delete_Instance_Attribute", "primarykeyid", "none", "ciId", "402").getAttribute("forward"));
    }

    @Test
    void restrictedUsersReachOnlyCIsOfTheirSites() throws Exception {
        assertEquals("/jsp/AuthError.jsp", attributes("GET", "technician", TECHNICIAN, "ciId", "402").getAttribute("forward"));
    }
}
