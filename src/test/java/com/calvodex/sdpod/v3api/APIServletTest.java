/*
 * Sends JSON requests through the security filter into the v3 API servlet and checks custom apps,
 * custom widgets and custom modules: location rules, widget validation, keeping ids on update, and
 * paged listing. call builds an admin request for /api/v3 plus a path and places the body in
 * input_data with single quotes turned into double. It returns the parsed reply after checking the
 * HTTP status against it. refusal expects status 4000 and returns the first message. app and
 * widget assemble request bodies for the custom app and custom widget cases.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.servicedesk.ActionTestSupport;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

class APIServletTest extends ActionTestSupport {
    /**
     * Message the servlet gives when no enabled location belongs to a module that is available.
     */
    private static final String LOCATIONS = "Give at least one enabled location, each of a module that is available here.";
    private static final String INVALID = "The input is not valid.";
    /**
     * Base widget in single-quote JSON: one widget with one location, a sales module with a
     * required single-line field and a decimal field, and one connection named by link name.
     */
    private static final String WIDGET = "{'name':'Sales','file':'sales.zip','widgets':[{'name':'w1','locations':[{'name':'request.details'}]}],"
        + "'modules':[{'name':'sales','fields':[{'name':'deal','field_type':'Single Line','additional_attributes':{'nullable':false}},"
        + "{'name':'amount','field_type':'Decimal'}],'layouts':[{'name':'default'}]}],'connections':[{'connectionLinkName':'sales_crm'}]}";
    /**
     * One servlet instance serves every call made within a test instance.
     */
    private final APIServlet api = new APIServlet();

    /** Runs the call through the security filter and the API servlet; returns the reply. */
    private JSONObject call(String method, String path, String inputData, String... params) throws Exception {
        MockHttpServletRequest request = request(method, "/api/v3" + path, "administrator", new String[]{"SDAdmin"}, params);
        // The servlet path and path info are set by hand so the servlet sees the resource part,
        // e.g. /custom_apps/5, as path info.
        request.setServletPath("/api/v3");
        request.setPathInfo(path);
        request.addParameter("input_data", inputData.replace('\'', '"'));
        MockHttpServletResponse response = new MockHttpServletResponse();
        // The filter's chain lambda hands the filtered request and response on to the servlet.
        new SecurityFilter().doFilter(request, response, (req, res) -> api.service(req, res));
        JSONObject reply = new JSONObject(response.getContentAsString());
        // The reply's status code is the HTTP status times ten, e.g. 2000 for 200 and 4000 for
        // 400, and every call asserts that match.
        assertEquals(reply.getJSONObject("response_status").getInt("status_code") / 10, response.getStatus());
        return reply;
    }

    private String refusal(String method, String path, String inputData, String... params) throws Exception {
        JSONObject status = call(method, path, inputData, params).getJSONObject("response_status");
        assertEquals(4000, status.getInt("status_code"));
        return status.getJSONArray("messages").getJSONObject(0).getString("message");
    }

    /**
     * Wraps a locations JSON array in a custom app named Maps.
     */
    private static String app(String locations) {
        return "{'custom_app':{'name':'Maps','locations':" + locations + "}}";
    }

    private String widget(String field, String value) throws Exception {
        JSONObject widget = new JSONObject(WIDGET.replace('\'', '"'));
        // Replaces one field of the base widget with the given array, or removes it when value is
        // null, since JSONObject.put with null removes the key.
        widget.put(field, value == null ? null : new JSONArray(value.replace('\'', '"')));
        return refusal("POST", "/custom_widgets", new JSONObject().put("custom_widget", widget).toString());
    }

    @Test
    void addsACustomAppWithItsLocations() throws Exception {
        // One enabled and one disabled location; each gets an id of its own, and the app is stored
        // as EntityData named custom_app.
        JSONObject app = call("POST", "/custom_apps", app("[{'name':'request.details','is_enabled':true},{'name':'change.details','is_enabled':false}]")).getJSONObject("custom_app");
        JSONArray locations = app.getJSONArray("locations");
        assertEquals("change.details", locations.getJSONObject(1).getString("name"));
        assertNotEquals(locations.getJSONObject(0).getString("id"), locations.getJSONObject(1).getString("id"));
        assertEquals("custom_app", value("SELECT ENTITYNAME FROM EntityData WHERE ID = ?", app.getString("id")));
    }

    @Test
    void customAppsNeedValidLocations() throws Exception {
        // Missing locations, only disabled ones, or a location whose module is unknown give
        // LOCATIONS; a missing is_enabled or duplicate names give INVALID instead.
        assertEquals(LOCATIONS, refusal("POST", "/custom_apps", "{'custom_app':{'name':'Maps'}}"));
        assertEquals(LOCATIONS, refusal("POST", "/custom_apps", app("[{'name':'request.details','is_enabled':false}]")));
        assertEquals(INVALID, refusal("POST", "/custom_apps", app("[{'name':'request.details'}]")));
        assertEquals(INVALID, refusal("POST", "/custom_apps", app("[{'name':'a','is_enabled':true},{'name':'a','is_enabled':true}]")));
        assertEquals(LOCATIONS, refusal("POST", "/custom_apps", app("[{'name':'cm_none.details','is_enabled':true}]")));
        // A space_campus location needs the Space module on and the request made in help desk 2
        // through PORTALID; the module flag alone is refused.
        String campus = app("[{'name':'space_campus.details','is_enabled':true}]");
        assertEquals(LOCATIONS, refusal("POST", "/custom_apps", campus));
        sql("INSERT INTO HelpDesk (HELPDESKID, NAME, SHORTNAME) VALUES (2, 'Facilities', 'facility')");
        System.setProperty("module.Space", "true");
        try {
            assertEquals(LOCATIONS, refusal("POST", "/custom_apps", campus));
            assertEquals(2000, call("POST", "/custom_apps", campus, "PORTALID", "2").getJSONObject("response_status").getInt("status_code"));
        } finally {
            System.clearProperty("module.Space");
        }
    }

    @Test
    void updatesAnAppAndItsLocations() throws Exception {
        JSONObject app = call("POST", "/custom_apps", app("[{'name':'request.details','is_enabled':true},{'name':'change.details','is_enabled':false}]")).getJSONObject("custom_app");
        String path = "/custom_apps/" + app.getString("id");
        // Updating only the name leaves the locations as they were, ids included.
        JSONArray locations = call("PUT", path, "{'custom_app':{'name':'Maps 2'}}").getJSONObject("custom_app").getJSONArray("locations");
        assertTrue(locations.similar(app.getJSONArray("locations")));
        String first = path + "/locations/" + locations.getJSONObject(0).getString("id");
        String second = path + "/locations/" + locations.getJSONObject(1).getString("id");
        // Disabling the only enabled location is refused; once the second is enabled, the same
        // change goes through.
        assertEquals(LOCATIONS, refusal("PUT", first, "{'location':{'is_enabled':false}}"));
        assertEquals(true, call("PUT", second, "{'location':{'is_enabled':true}}").getJSONObject("location").getBoolean("is_enabled"));
        call("PUT", first, "{'location':{'is_enabled':false}}");
        // Pointing the last enabled location at an unknown module is refused, both through the
        // location path and through the app path.
        assertEquals(LOCATIONS, refusal("PUT", second, "{'location':{'name':'cm_none.details'}}"));
        assertEquals(LOCATIONS, refusal("PUT", path, "{'custom_app':{'locations':[{'id':'" + locations.getJSONObject(1).getString("id") + "','name':'cm_none.x'}]}}"));
        // The stored data shows the first location disabled and the second still named
        // change.details after the refused changes.
        JSONArray stored = new JSONObject((String) value("SELECT DATA FROM EntityData WHERE ID = ?", app.getString("id"))).getJSONArray("locations");
        assertEquals(false, stored.getJSONObject(0).getBoolean("is_enabled"));
        assertEquals("change.details", stored.getJSONObject(1).getString("name"));
    }

    @Test
    void addsACustomWidgetWithItsModule() throws Exception {
        JSONObject widget = call("POST", "/custom_widgets", "{'custom_widget':" + WIDGET + "}").getJSONObject("custom_widget");
        // unique_key is 32 lowercase hex characters.
        assertTrue(widget.getString("unique_key").matches("[0-9a-f]{32}"));
        JSONObject module = widget.getJSONArray("modules").getJSONObject(0);
        // The module name gets a cm_ prefix, is HIDDEN and starts in Draft; the connection link
        // name resolves to id 1.
        assertEquals("cm_sales", module.getString("name"));
        assertEquals("HIDDEN", module.getString("entity_type"));
        assertEquals("Draft", module.getJSONObject("status").getString("name"));
        assertEquals("1", widget.getJSONArray("connections").getJSONObject(0).getString("id"));
        // Searching modules by name finds the same record with both fields and the layout.
        JSONObject record = call("GET", "/custom_modules", "{'list_info':{'search_criteria':{'field':'name','condition':'is','value':'cm_sales'}}}")
            .getJSONArray("custom_modules").getJSONObject(0);
        assertEquals(module.getString("id"), record.getString("id"));
        assertEquals(2, record.getJSONArray("fields").length());
        assertEquals("default", record.getJSONArray("layouts").getJSONObject(0).getString("name"));
        // Once cm_sales exists, an app may place a location on its details page.
        assertEquals(2000, call("POST", "/custom_apps", app("[{'name':'cm_sales.details','is_enabled':true}]")).getJSONObject("response_status").getInt("status_code"));
    }

    @Test
    void customWidgetsNeedValidWidgetsFileConnectionsAndModules() throws Exception {
        // Each case changes one part of the base widget: no widgets, duplicate widget names, no
        // file, an unknown connection, duplicate field names, the Date Time or Numeric field
        // types, or entity_type MODULE.
        assertEquals("Add at least one widget.", widget("widgets", null));
        assertEquals("Give every widget a name of its own.", widget("widgets", "[{'name':'w1'},{'name':'w1'}]"));
        assertEquals("Attach the file of the widget.", refusal("POST", "/custom_widgets", "{'custom_widget':{'widgets':[{'name':'w1'}]}}"));
        assertEquals("The connection does not exist.", widget("connections", "[{'connectionLinkName':'none'}]"));
        String field = "{'name':'deal','field_type':'Single Line','additional_attributes':{'nullable':false}}";
        assertEquals("The field name deal is used more than once.", widget("modules", "[{'name':'s','fields':[" + field + "," + field + "]}]"));
        assertEquals(INVALID, widget("modules", "[{'name':'s','fields':[{'name':'deal','field_type':'Date Time'}]}]"));
        assertEquals(INVALID, widget("modules", "[{'name':'s','fields':[{'name':'deal','field_type':'Numeric'}]}]"));
        assertEquals(INVALID, widget("modules", "[{'name':'s','entity_type':'MODULE','fields':[" + field + "]}]"));
        // None of the refused widgets left a module named cm_s stored.
        assertEquals(0L, value("SELECT COUNT(*) FROM EntityData WHERE DATA LIKE '%\"cm_s\"%'"));
    }

    @Test
    void updatesAWidgetKeepingTheIdsOfWhatItMatchesByName() throws Exception {
        // The replace renames only the module, to leads, since only it is quoted as 'sales'.
        JSONObject widget = call("POST", "/custom_widgets", "{'custom_widget':" + WIDGET.replace("'sales'", "'leads'") + "}").getJSONObject("custom_widget");
        // The update reorders the widgets: a new w2 comes first, and w1 moves second with
        // request.details as its second location.
        JSONObject updated = call("PUT", "/custom_widgets/" + widget.getString("id"), "{'custom_widget':{'widgets':[{'name':'w2','locations':[]},"
            + "{'name':'w1','locations':[{'name':'change.details'},{'name':'request.details'}]}],'modules':[{'name':'leads','fields':"
            + "[{'name':'lead','field_type':'Email','additional_attributes':{'nullable':false}}]}]}}").getJSONObject("custom_widget");
        JSONObject w1 = widget.getJSONArray("widgets").getJSONObject(0);
        // w1 and its request.details location keep their ids because they are matched by name, not
        // position; the module also keeps its id while its fields are replaced.
        assertEquals(w1.getString("id"), updated.getJSONArray("widgets").getJSONObject(1).getString("id"));
        assertEquals(w1.getJSONArray("locations").getJSONObject(0).getString("id"),
            updated.getJSONArray("widgets").getJSONObject(1).getJSONArray("locations").getJSONObject(1).getString("id"));
        String moduleId = widget.getJSONArray("modules").getJSONObject(0).getString("id");
        assertEquals(moduleId, updated.getJSONArray("modules").getJSONObject(0).getString("id"));
        assertEquals("lead", new JSONObject((String) value("SELECT DATA FROM EntityData WHERE ID = ?", moduleId)).getJSONArray("fields").getJSONObject(0).getString("name"));
    }

    @Test
    void updatingAWidgetKeepsWhatItsModuleLeavesOut() throws Exception {
        String id = call("POST", "/custom_widgets", "{'custom_widget':" + WIDGET.replace("'sales'", "'deals'") + "}").getJSONObject("custom_widget").getString("id");
        // The update sends only layouts for the deals module.
        String moduleId = call("PUT", "/custom_widgets/" + id, "{'custom_widget':{'modules':[{'name':'deals','layouts':[{'name':'wide'}]}]}}")
            .getJSONObject("custom_widget").getJSONArray("modules").getJSONObject(0).getString("id");
        JSONObject stored = new JSONObject((String) value("SELECT DATA FROM EntityData WHERE ID = ?", moduleId));
        // The two stored fields are kept, while the layouts are replaced by wide.
        assertEquals(2, stored.getJSONArray("fields").length());
        assertEquals("wide", stored.getJSONArray("layouts").getJSONObject(0).getString("name"));
    }

    @Test
    void listsMatchingRecordsSortedAPageAtATime() throws Exception {
        for (String name : new String[]{"list_c", "list_a", "other", "list_b"}) {
            // Three modules owned by me and one by you, created out of name order.
            call("POST", "/custom_modules", "{'custom_module':{'name':'" + name + "','owner':{'name':'" + (name.startsWith("list") ? "me" : "you") + "'}}}");
        }
        // Two rows a page, sorted by name and filtered on owner name me; start_index is filled in
        // for each page.
        String list = "{'list_info':{'row_count':2,'start_index':%d,'sort_field':'name','search_criteria':{'field':'owner.name','condition':'is','value':'me'}}}";
        JSONObject first = call("GET", "/custom_modules", String.format(list, 0));
        assertEquals("list_a", first.getJSONArray("custom_modules").getJSONObject(0).getString("name"));
        assertEquals("list_b", first.getJSONArray("custom_modules").getJSONObject(1).getString("name"));
        assertEquals(true, first.getJSONObject("list_info").getBoolean("has_more_rows"));
        JSONObject second = call("GET", "/custom_modules", String.format(list, 2));
        // The page from index 2 holds only list_c, with row_count 1 and has_more_rows false.
        assertEquals("list_c", second.getJSONArray("custom_modules").getJSONObject(0).getString("name"));
        assertEquals(1, second.getJSONObject("list_info").getInt("row_count"));
        assertEquals(false, second.getJSONObject("list_info").getBoolean("has_more_rows"));
    }
}
