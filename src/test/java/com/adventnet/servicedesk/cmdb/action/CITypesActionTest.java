/*
 * Drives the CI type action with requests to /CITypes.do and checks both what it puts on the
 * request and what it changes in the database. Each test goes through types, which passes the
 * method, user, roles and flat parameter pairs to the shared perform and returns the request.
 * Tests then read attributes such as forward, CITypes or body. typeNamed looks up one row map in
 * the CITypes list by TYPENAME. Tests seed their own rows with sql and read results back with
 * value.
 */
package com.adventnet.servicedesk.cmdb.action;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.servicedesk.ActionTestSupport;
import com.adventnet.servicedesk.cmdb.form.CITypesForm;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

class CITypesActionTest extends ActionTestSupport {
    /**
     * Role list sent with the administrator user; the requester call passes an empty array
     * instead.
     */
    private static final String[] ADMIN = {"SDAdmin"};

    /**
     * Every call targets the one CI types path; params are flat name, value pairs, e.g. "mode",
     * "edit", "ciTypeID", "5".
     */
    private MockHttpServletRequest types(String method, String user, String[] roles, String... params) throws Exception {
        return perform(method, "/CITypes.do", user, roles, params);
    }

    /**
     * Linear search of the CITypes attribute by TYPENAME that returns null when no row matches;
     * the attribute must be set, since iterating a null list throws NullPointerException.
     */
    private Map typeNamed(MockHttpServletRequest request, String name) {
        for (Object each : (List) request.getAttribute("CITypes")) {
            if (name.equals(((Map) each).get("TYPENAME"))) {
                return (Map) each;
            }
        }
        return null;
    }

    @Test
    void listShowsTheTypesAsATreeWithTheProductTypes() throws Exception {
        MockHttpServletRequest request = types("GET", "administrator", ADMIN);
        assertEquals("/jsp/CITypes.jsp", request.getAttribute("forward"));
        // The first list entry is the tree root at LEVEL 0, and direct children such as Server sit
        // at LEVEL 1, so LEVEL counts depth below Base Element.
        Map root = (Map) ((List) request.getAttribute("CITypes")).get(0);
        assertEquals("Base Element", root.get("TYPENAME"));
        assertEquals(0, root.get("LEVEL"));
        assertEquals(1, typeNamed(request, "Server").get("LEVEL"));
        // baseElementId is a Long, hence 1L; an int 1 would be boxed to Integer and not equal the
        // Long.
        assertEquals(1L, request.getAttribute("baseElementId"));
        // Compared through toString, so both order and key=value form count: numeric keys for
        // product types first, then the User and SupportGroup entries keyed by words.
        assertEquals("[1=Workstation, 2=Server, 3=Printer, User=User, SupportGroup=Support Group]", request.getAttribute("ProductTypes").toString());
    }

    @Test
    void listNeedsTheModuleAndATechnician() throws Exception {
        // With the CMDB module switched off, even an admin is sent to the auth error page; the
        // finally block clears the property so it cannot leak into later tests.
        System.setProperty("module.CMDBModule", "false");
        try {
            assertEquals("/jsp/AuthError.jsp", types("GET", "administrator", ADMIN).getAttribute("forward"));
        } finally {
            System.clearProperty("module.CMDBModule");
        }
        // A user without roles still reaches the list page, but technicianAllowed is the string
        // "false" and no CITypes list is set.
        MockHttpServletRequest request = types("GET", "requester", new String[0]);
        assertEquals("/jsp/CITypes.jsp", request.getAttribute("forward"));
        assertEquals("false", request.getAttribute("technicianAllowed"));
        assertNull(request.getAttribute("CITypes"));
    }

    @Test
    void hiddenTypesAreListedOnRequestAndMadeVisible() throws Exception {
        // Two types are inserted hidden (ISVISIBLE false) so both the listing mode and the unhide
        // mode have rows to act on.
        sql("INSERT INTO CIType (TYPEID, TYPENAME, ISVISIBLE) VALUES (301, 'Hidden one', FALSE), (302, 'Hidden two', FALSE)");
        // mode=hiddenCITypes also lists hidden types; show_hidden_citypes is the string "true",
        // while isCITypeHidden is a Boolean.
        MockHttpServletRequest hidden = types("GET", "administrator", ADMIN, "mode", "hiddenCITypes");
        assertEquals("/jsp/CITypes.jsp", hidden.getAttribute("forward"));
        assertEquals("true", hidden.getAttribute("show_hidden_citypes"));
        assertEquals(true, hidden.getAttribute("isCITypeHidden"));
        assertEquals(false, typeNamed(hidden, "Hidden one").get("ISVISIBLE"));
        // visibleCITypes takes a comma-separated id list; the count in the message matches the two
        // ids given, and afterwards no hidden row is left.
        assertEquals("2 CI type(s) made visible.", types("GET", "administrator", ADMIN, "mode", "visibleCITypes", "ciTypeIds", "301,302").getAttribute("body"));
        assertEquals(0L, value("SELECT COUNT(*) FROM CIType WHERE ISVISIBLE = FALSE"));
        // Once nothing is hidden, a plain list leaves isCITypeHidden unset.
        assertNull(types("GET", "administrator", ADMIN).getAttribute("isCITypeHidden"));
    }

    @Test
    void saveAddsUnderTheParentThenEditsAndRefusesATakenName() throws Exception {
        // A save without ciTypeID adds a new type; parentCIType 2 puts it under that type in
        // CITypeHierarchy, and mapTo 1 is a numeric product type key.
        MockHttpServletRequest added = types("POST", "administrator", ADMIN, "save", "Save", "ciType", "Laptop", "description", "Portable", "parentCIType", "2", "mapTo", "1");
        Long id = (Long) value("SELECT TYPEID FROM CIType WHERE TYPENAME = 'Laptop'");
        // The id is generated, so it is read back by name; after an add, the action forwards to
        // the form page for that id.
        assertEquals("/jsp/CITypeForm.jsp?ciTypeID=" + id, added.getAttribute("forward"));
        assertEquals(2L, value("SELECT PARENTTYPEID FROM CITypeHierarchy WHERE TYPEID = ?", id));
        CITypesForm form = (CITypesForm) types("GET", "administrator", ADMIN, "mode", "edit", "ciTypeID", id.toString()).getAttribute("CITypesForm");
        // The four form fields are joined into one string so that a single assert checks them all.
        assertEquals("Laptop Portable 2 1", form.getCiType() + " " + form.getDescription() + " " + form.getParentCIType() + " " + form.getMapTo());

        // The same save with ciTypeID edits in place: the type is renamed, moved under type 1 and
        // mapped to the SupportGroup word key.
        types("POST", "administrator", ADMIN, "save", "Save", "ciTypeID", id.toString(), "ciType", "Notebook", "parentCIType", "1", "mapTo", "SupportGroup");
        // A word key is stored in OTHERMAPTO as "groups" and leaves MAPTO null; COALESCE turns
        // that null into the text null so the concatenation is not null as a whole.
        assertEquals("Notebook groups null", value("SELECT TYPENAME || ' ' || OTHERMAPTO || ' ' || COALESCE(CAST(MAPTO AS VARCHAR), 'null') FROM CIType WHERE TYPEID = ?", id));
        assertEquals(1L, value("SELECT PARENTTYPEID FROM CITypeHierarchy WHERE TYPEID = ?", id));

        // Server already exists, so the add is refused and the list page is shown again with the
        // reason in operation_failed.
        MockHttpServletRequest taken = types("POST", "administrator", ADMIN, "save", "Save", "ciType", "Server", "parentCIType", "1");
        assertEquals("/jsp/CITypes.jsp", taken.getAttribute("forward"));
        assertTrue(taken.getAttribute("operation_failed").toString().contains("CI Type with the same name already exists"));
        // A non-numeric parentCIType makes the save fail with the generic could-not-be-saved
        // message.
        assertTrue(types("POST", "administrator", ADMIN, "save", "Save", "ciType", "Tablet", "parentCIType", "Laptop").getAttribute("operation_failed").toString().contains("could not be saved"));
    }

    @Test
    void deleteConfirmsOrSaysWhyAndRemovesTheTypeWithItsCIs() throws Exception {
        // Builds a branch: Rack (311) under type 1 and Shelf (312) under Rack, with two shelf CIs
        // plus attribute and value rows. The CI hub (323) is of type 1, and its relationships show
        // which rows survive the delete.
        sql("INSERT INTO CIType (TYPEID, TYPENAME) VALUES (311, 'Rack'), (312, 'Shelf');"
            + "INSERT INTO CITypeHierarchy VALUES (311, 1), (312, 311); INSERT INTO CITypeAttributes VALUES (312, 1, 1);"
            + "INSERT INTO CI (CIID, CINAME, CITYPEID) VALUES (321, 'shelf-1', 312), (322, 'shelf-2', 312), (323, 'hub', 1);"
            + "INSERT INTO CIRelationships (RELATIONSHIPID, CIID, RELATEDCIID) VALUES (331, 321, 323), (332, 323, 322), (333, 323, 323);"
            + "INSERT INTO RelAttributes VALUES (331, 2), (333, 2); INSERT INTO RelAttributeValues VALUES (331, 2, 'x'), (333, 2, 'y');"
            + "INSERT INTO CIAttributeValues VALUES (321, 1, 'v'); INSERT INTO InstanceAttributes (CIID) VALUES (322)");
        // For type 2, the popup request returns a plain message in body instead of the delete
        // page.
        assertEquals("Workstation is a default CI type and cannot be deleted.", types("GET", "administrator", ADMIN, "mode", "deleteCITypePopup", "ciTypeId", "2").getAttribute("body"));
        assertEquals("/jsp/DeleteCIType.jsp", types("GET", "administrator", ADMIN, "mode", "deleteCITypePopup", "ciTypeId", "312").getAttribute("forward"));
        // Rack still has Shelf as a child, so its delete falls back to the list page and row 311
        // stays.
        assertEquals("/jsp/CITypes.jsp", types("POST", "administrator", ADMIN, "mode", "delete", "ciTypeId", "311").getAttribute("forward"));
        assertEquals(1L, value("SELECT COUNT(*) FROM CIType WHERE TYPEID = 311"));
        // Shelf has no children, so its delete replies with JSON whose status is success.
        assertTrue(types("POST", "administrator", ADMIN, "mode", "delete", "ciTypeId", "312").getAttribute("body").toString().contains("\"status\":\"success\""));
        // The sum is zero only if the type, its hierarchy and attribute rows and its CIs are gone;
        // CIAttributeValues and InstanceAttributes are counted across the whole table.
        assertEquals(0L, value("SELECT (SELECT COUNT(*) FROM CIType WHERE TYPEID = 312) + (SELECT COUNT(*) FROM CITypeHierarchy WHERE TYPEID = 312)"
            + " + (SELECT COUNT(*) FROM CITypeAttributes WHERE TYPEID = 312) + (SELECT COUNT(*) FROM CI WHERE CITYPEID = 312)"
            + " + (SELECT COUNT(*) FROM CIAttributeValues) + (SELECT COUNT(*) FROM InstanceAttributes)"));
        // Only relationship 333 (hub to itself) may remain, because 331 and 332 touched shelf CIs;
        // LISTAGG over the three-table cross join yields exactly this text only when each table
        // holds the one 333 row.
        assertEquals("333:333:333:y", value("SELECT LISTAGG(r.RELATIONSHIPID || ':' || a.RELATIONSHIPID || ':' || v.PRIMARYKEYID || ':' || v.ATTRIBUTEVALUE)"
            + " FROM CIRelationships r, RelAttributes a, RelAttributeValues v"));
    }
}
