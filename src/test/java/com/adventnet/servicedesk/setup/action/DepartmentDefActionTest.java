/*
 * Exercises the department action at /DepartmentDef.do: adding, editing, updating and deleting
 * departments along with the CI, role association, history and log rows each step writes. A
 * one-time setup creates attribute 901 (Floor) and links it to CI type 5, so requests can send it
 * as attr_901. Most tests create departments through add, which posts a full add request with a
 * Department Head role for user 2, and then find them again by name and site with deptId. sql and
 * value seed and query the database directly.
 */
package com.adventnet.servicedesk.setup.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ActionTestSupport;
import com.adventnet.servicedesk.setup.form.DepartmentDefForm;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class DepartmentDefActionTest extends ActionTestSupport {
    private static final String[] ADMIN = {"SDAdmin"};
    /**
     * A technician who holds site admin plus the create, modify and delete department rights; the
     * tests show this set allows adding in site 1 only.
     */
    private static final String[] TECHNICIAN = {"Technician", "SDSiteAdmin", "CreateDept", "ModifyDept", "DeleteDept"};
    /**
     * Role JSON is written with single quotes for readability; %s is the user id, and callers swap
     * the quotes to double before sending.
     */
    private static final String ROLES = "{'orgroles':[{'role_details':[{'org_role':{'id':'1','name':'Department Head'},'user':{'id':'%s','name':'Someone'}}]}]}";

    @BeforeAll
    void floorAttribute() throws Exception {
        // Runs once for the class, so the Floor attribute exists for every test that sends
        // attr_901.
        sql("INSERT INTO Attributes (ATTRIBUTEID, ATTRIBUTE, TYPEOFFIELD) VALUES (901, 'Floor', 'single-line'); INSERT INTO CITypeAttributes VALUES (5, 901, 1)");
    }

    private MockHttpServletRequest department(String method, String user, String[] roles, String... params) throws Exception {
        return perform(method, "/DepartmentDef.do", user, roles, params);
    }

    private MockHttpServletRequest add(String user, String[] roles, String name, String site) throws Exception {
        // location is the site id, where "-1" means no site; the description is derived from the
        // name, e.g. "Finance desk", and the role user is always 2.
        return department("POST", user, roles, "mode", "add", "ciName", name, "location", site, "ciDescription", name + " desk", "attr_901", "3",
            "roleDetails", String.format(ROLES, "2").replace('\'', '"'));
    }

    /**
     * COALESCE maps a null SITEID to 0, so site 0 finds a siteless department; the tests rely on
     * value yielding null when no row matches.
     */
    private Object deptId(String name, int site) throws Exception {
        return value("SELECT DEPTID FROM DepartmentDefinition WHERE DEPTNAME = ? AND COALESCE(SITEID, 0) = ?", name, site);
    }

    @Test
    void addCreatesTheDepartmentWithItsCIRolesAndLog() throws Exception {
        MockHttpServletRequest added = add("administrator", ADMIN, "Finance", "1");
        // The department's CI is reached through PortalDepartments, which links DEPTID to CIID.
        Object ciId = value("SELECT p.CIID FROM PortalDepartments p JOIN DepartmentDefinition d ON d.DEPTID = p.DEPTID WHERE d.DEPTNAME = 'Finance'");
        // A successful add forwards to the message page carrying the new CI id and a flag to show
        // the add-relationship form.
        assertEquals("/jsp/Messages.jsp?showAddRelationshipForm=true&ciId=" + ciId + "&fromcmdbadd=add", added.getAttribute("forward"));
        // attr_901=3 is stored as an attribute value of the new CI.
        assertEquals("3", value("SELECT ATTRIBUTEVALUE FROM CIAttributeValues WHERE ATTRIBUTEID = 901 AND CIID = ?", ciId));
        // The role association is JSON in EntityData; it is matched by the department id inside
        // the text and must name the Department Head role.
        assertTrue(value("SELECT DATA FROM EntityData WHERE ENTITYNAME = 'department_role_association' AND DATA LIKE ?", "%\"id\":\"" + deptId("Finance", 1) + "\"%").toString().contains("Department Head"));
        // The add logs one entry under the acting user, id 1 for the administrator.
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = 'Adding department : Finance' AND USERID = 1"));

        // Site -1 creates a siteless department and a copy in site 2; the log entry tied to the
        // site 2 CI lists the sites as [null, 2], where null stands for no site.
        add("administrator", ADMIN, "Legal", "-1");
        assertTrue(deptId("Legal", 0) != null && deptId("Legal", 2) != null);
        assertEquals("Department added to the sites that copy default settings: [null, 2]", value("SELECT e.MESSAGE FROM ErrorLog e JOIN PortalDepartments p ON e.DETAILS = 'CIs [' || p.CIID || ']'"
            + " WHERE p.DEPTID = ?", deptId("Legal", 2)));
    }

    @Test
    void addRefusesDuplicatesGetsAndUsersWithoutRightOrSite() throws Exception {
        add("administrator", ADMIN, "Audit", "1");
        // The same name in the same site is refused with a message in operation_failed.
        assertEquals("A department with the same name already exists in this site.", add("administrator", ADMIN, "Audit", "1").getAttribute("operation_failed"));
        // An add sent as GET is refused even for an admin.
        assertEquals("/jsp/AuthError.jsp", department("GET", "administrator", ADMIN, "mode", "add", "ciName", "Fresh", "location", "1").getAttribute("forward"));
        // A requester holding only SDSiteAdmin is refused.
        assertEquals("/jsp/AuthError.jsp", add("requester", new String[]{"SDSiteAdmin"}, "Fresh", "1").getAttribute("forward"));
        assertEquals("/jsp/AuthError.jsp", add("technician", TECHNICIAN, "Fresh", "-1").getAttribute("forward"));
        assertEquals("/jsp/AuthError.jsp", add("technician", TECHNICIAN, "Fresh", "2").getAttribute("forward"));
        // None of the refused adds above left a Fresh row, while the technician's add to site 1
        // succeeds.
        assertEquals(0L, value("SELECT COUNT(*) FROM DepartmentDefinition WHERE DEPTNAME = 'Fresh'"));
        assertTrue(add("technician", TECHNICIAN, "Fresh", "1").getAttribute("forward").toString().startsWith("/jsp/Messages.jsp?showAddRelationshipForm=true"));
    }

    @Test
    void failedAddLeavesNothingButItsLogAndSitelessNamesAreUnique() throws Exception {
        // Without role or attribute parameters the siteless add fails; the failure is logged with
        // a message ending in null, and no department row is left.
        department("POST", "administrator", ADMIN, "mode", "add", "ciName", "Annex", "location", "-1");
        assertEquals(0L, value("SELECT COUNT(*) FROM DepartmentDefinition WHERE DEPTNAME = 'Annex'"));
        assertEquals(1L, value("SELECT COUNT(*) FROM ErrorLog WHERE MESSAGE = 'Exception while adding the Department :null'"));
        add("administrator", ADMIN, "HR", "-1");
        // Siteless names are unique too, so a second siteless HR is refused.
        assertEquals("A department with the same name already exists in this site.", add("administrator", ADMIN, "HR", "-1").getAttribute("operation_failed"));
    }

    @Test
    void saveTakesTheActionsDepartmentAndAFailedSaveKeepsNothing() throws Exception {
        add("administrator", ADMIN, "Stock", "1");
        add("administrator", ADMIN, "Depot", "2");
        Object stock = deptId("Stock", 1), depot = deptId("Depot", 2);
        // Both deptID and deptId are sent for different departments; only Stock is renamed, so the
        // action goes by deptID when both are present.
        department("POST", "technician", TECHNICIAN, "mode", "update", "deptID", stock.toString(), "deptId", depot.toString(), "ciName", "Stock room", "location", "1",
            "roleDetails", String.format(ROLES, "2").replace('\'', '"'));
        // The expected text assumes Stock has the lower DEPTID, and that Depot keeps its name and
        // site 2.
        assertEquals("Stock room 1, Depot 2", value("SELECT LISTAGG(DEPTNAME || ' ' || SITEID, ', ') WITHIN GROUP (ORDER BY DEPTID) FROM DepartmentDefinition WHERE DEPTID IN (?, ?)", stock, depot));
        // An empty orgroles array makes this update fail with the generic message.
        MockHttpServletRequest failed = department("POST", "administrator", ADMIN, "mode", "update", "deptId", stock.toString(), "ciId", value("SELECT CIID FROM PortalDepartments WHERE DEPTID = ?", stock).toString(),
            "ciName", "Stock yard", "location", "1", "roleDetails", "{\"orgroles\":[]}");
        assertEquals("The department could not be saved.", failed.getAttribute("operation_failed"));
        // Counts rows where either the department name or a history value shows the attempted
        // rename.
        assertEquals(0L, value("SELECT COUNT(*) FROM DepartmentDefinition d, CIHistoryDetails h WHERE d.DEPTNAME = 'Stock yard' OR h.NEWVALUE = 'Stock yard'"));
    }

    @Test
    void editLoadsTheDepartmentItsCIValuesAndRoles() throws Exception {
        add("administrator", ADMIN, "Payroll", "1");
        MockHttpServletRequest edit = department("GET", "administrator", ADMIN, "mode", "edit", "deptID", deptId("Payroll", 1).toString());
        // Edit forwards to the department page and sets the form, the roleDetails array and the
        // CIInfoProp vectors.
        assertEquals("/jsp/Department.jsp?task=department&forwardTo=department&task=department", edit.getAttribute("forward"));
        DepartmentDefForm form = (DepartmentDefForm) edit.getAttribute("DepartmentDefForm");
        assertEquals("Payroll", form.getDepartmentName());
        assertEquals("1", form.getLocation());
        assertEquals("Department Head", ((JSONArray) edit.getAttribute("roleDetails")).getJSONObject(0).getJSONObject("org_role").getString("name"));
        // CIInfoProp is a vector of property vectors; entry 5 of the first one gives "Payroll" at
        // index 0 and the Floor value "3" at index 2.
        Vector properties = (Vector) ((Vector) edit.getAttribute("CIInfoProp")).get(0);
        assertEquals("Payroll 3", ((Vector) properties.get(5)).get(0) + " " + ((Vector) properties.get(5)).get(2));
        // A department inserted without any CI or PortalDepartments row still opens for edit.
        sql("INSERT INTO DepartmentDefinition (DEPTNAME, SITEID) VALUES ('Without CI', 1)");
        MockHttpServletRequest withoutCI = department("GET", "administrator", ADMIN, "mode", "edit", "deptID", deptId("Without CI", 1).toString());
        assertEquals("Without CI", ((DepartmentDefForm) withoutCI.getAttribute("DepartmentDefForm")).getDepartmentName());
    }

    @Test
    void updateSavesTheDepartmentWritesHistoryAndReplacesRoles() throws Exception {
        add("administrator", ADMIN, "Sales", "1");
        Object deptId = deptId("Sales", 1);
        Object ciId = value("SELECT CIID FROM PortalDepartments WHERE DEPTID = ?", deptId);
        // One update changes the name, the site (1 to 2), the description, the floor (3 to 4) and
        // the role user (2 to 4).
        MockHttpServletRequest update = department("POST", "administrator", ADMIN, "mode", "update", "deptId", deptId.toString(), "ciId", ciId.toString(),
            "ciName", "Sales and Marketing", "location", "2", "ciDescription", "Sales desk", "attr_901", "4", "roleDetails", String.format(ROLES, "4").replace('\'', '"'));
        assertEquals("Department saved successfully.", update.getAttribute("operation_success"));
        assertEquals("Sales and Marketing 2", value("SELECT DEPTNAME || ' ' || SITEID FROM DepartmentDefinition WHERE DEPTID = ?", deptId));
        // History pairs old and new values per field, ordered by field name; the Site entry
        // records site names, not ids.
        assertEquals("Floor:3>4 Name:Sales>Sales and Marketing Site:Head Office>Branch Office", value("SELECT LISTAGG(FIELDNAME || ':' || OLDVALUE || '>' || NEWVALUE, ' ') WITHIN GROUP (ORDER BY FIELDNAME)"
            + " FROM CIHistoryDetails d JOIN CIHistory h ON h.HISTORYID = d.HISTORYID WHERE h.CIID = ?", ciId));
        // Shared tail for the next two queries, with a LIKE pattern that finds the department id
        // inside the stored JSON.
        String roles = "FROM EntityData WHERE ENTITYNAME = 'department_role_association' AND DATA LIKE ?", department = "%\"department\":{\"id\":\"" + deptId + "\"}%";
        // Exactly one association remains and its user is 4, so the update replaces the old role
        // instead of adding another.
        assertEquals(1L, value("SELECT COUNT(*) " + roles, department));
        assertEquals("4", new JSONObject(value("SELECT DATA " + roles, department).toString()).getJSONObject("user").getString("id"));
        // An unknown deptId is refused with a does-not-exist message.
        assertEquals("The department does not exist.", department("POST", "administrator", ADMIN, "mode", "update", "deptId", "999", "ciName", "Ghost", "location", "1").getAttribute("operation_failed"));
    }

    @Test
    void deleteRemovesFreeDepartmentsAndKeepsUsedOnes() throws Exception {
        for (String name : new String[]{"Stores", "Garage", "Canteen"}) {
            add("administrator", ADMIN, name, "1");
        }
        String ci = "SELECT CIID FROM PortalDepartments WHERE DEPTID = ?";
        // Garage gets a resource and Canteen a user link, so the three deletes end three different
        // ways.
        sql("INSERT INTO Resources (RESOURCENAME, DEPTID) VALUES ('ws-garage', ?)", deptId("Garage", 1));
        sql("INSERT INTO UserDepartment VALUES (4, ?)", deptId("Canteen", 1));
        // deptID is repeated once per department and carries the CI id from PortalDepartments, not
        // DEPTID; the JSON body groups the results under success, inactive and failure.
        JSONObject result = new JSONObject(department("POST", "administrator", ADMIN, "mode", "delete", "deptID", value(ci, deptId("Stores", 1)).toString(),
            "deptID", value(ci, deptId("Garage", 1)).toString(), "deptID", value(ci, deptId("Canteen", 1)).toString()).getAttribute("body").toString()).getJSONObject("department");
        assertEquals("Department deleted successfully.", result.getJSONArray("success").getJSONObject(0).getString("message"));
        // Garage, referenced by a resource, is kept and flagged ISDELETED instead of being
        // removed.
        assertEquals("The department is in use, so it is marked as deleted.", result.getJSONArray("inactive").getJSONObject(0).getString("message"));
        // Canteen, linked to a user, is not deleted at all and is reported by name.
        assertEquals("Canteen", result.getJSONArray("failure").getJSONObject(0).getString("name"));
        assertNull(deptId("Stores", 1));
        assertEquals(true, value("SELECT ISDELETED FROM DepartmentDefinition WHERE DEPTNAME = 'Garage'"));
        // A delete sent as GET is refused.
        assertEquals("/jsp/AuthError.jsp", department("GET", "administrator", ADMIN, "mode", "delete", "deptID", "1").getAttribute("forward"));
    }

    @Test
    void esmDirectoryDeletesByDepartmentIdAndNotifiesEveryHelpdesk() throws Exception {
        add("administrator", ADMIN, "Research", "1");
        add("administrator", ADMIN, "Labs", "1");
        // Adds a second help desk so the notification can be checked for more than one.
        sql("INSERT INTO HelpDesk (NAME, SHORTNAME) VALUES ('Facilities', 'facility')");
        sql("INSERT INTO Resources (RESOURCENAME, DEPTID) VALUES ('ws-labs', ?)", deptId("Labs", 1));
        try {
            // The org admin passes DEPTID values directly rather than CI ids.
            JSONObject result = new JSONObject(department("POST", "orgadmin", new String[]{"SDOrgAdmin", "DeleteDept"}, "mode", "delete",
                "deptID", deptId("Research", 1).toString(), "deptID", deptId("Labs", 1).toString()).getAttribute("body").toString()).getJSONObject("department");
            assertNull(deptId("Research", 1));
            assertEquals("Department deleted successfully.", result.getJSONArray("success").getJSONObject(0).getString("message"));
            assertEquals("Labs", result.getJSONArray("inactive").getJSONObject(0).getString("name"));
            // Each help desk gets a log entry about Labs with a dept-association notification for
            // user 3, giving help desk ids "1 2".
            assertEquals("1 2", value("SELECT LISTAGG(e.HELPDESKID, ' ') WITHIN GROUP (ORDER BY e.HELPDESKID) FROM ErrorLog e JOIN UserNotification n ON n.ERRORLOGID = e.ERRORLOGID"
                + " WHERE n.TYPE = 'dept-association' AND n.USERID = 3 AND e.MESSAGE LIKE '%Labs%'"));
        } finally {
            // Removes the extra help desk even if an assert fails, so it does not carry into other
            // tests.
            sql("DELETE FROM HelpDesk WHERE SHORTNAME = 'facility'");
        }
    }
}
