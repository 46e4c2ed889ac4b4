<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.adventnet.servicedesk.cmdb.util.CMDBUtil, com.adventnet.servicedesk.setup.form.DepartmentDefForm, org.apache.commons.lang3.StringEscapeUtils, org.json.JSONArray, org.json.JSONObject" %>
<%-- The department page: a form built from CIInfoProp (name, site, the CI type's attributes, description). --%>
<%! private String escape(Object value) {
        return StringEscapeUtils.escapeHtml4(Objects.toString(value, ""));
    } %>
<% DepartmentDefForm deptForm = (DepartmentDefForm) request.getAttribute("DepartmentDefForm");
   String deptId = deptForm == null ? null : deptForm.getDeptId();
   Object ciId = request.getParameter("ciId");
   if (ciId == null && deptId != null && !"".equals(deptId)) {
       ciId = CMDBUtil.getInstance().getCIIDForDepartment(new Long(deptId));
   }
   JSONArray roles = request.getAttribute("roleDetails") == null ? new JSONArray() : (JSONArray) request.getAttribute("roleDetails");
   String roleDetails = new JSONObject().put("orgroles", new JSONArray().put(new JSONObject().put("role_details", roles))).toString(); %>
<html><head><title>Department</title></head>
<body>
<jsp:include page="Messages.jsp"/>
<h3>Department <%= escape(request.getAttribute("departmentName")) %></h3>
<% if ("true".equals(request.getAttribute("isDeleted"))) { %><p>This department is marked as deleted.</p><% } %>
<% if (deptForm != null && deptForm.getDepartmentHead() != null) { %><p>Head: <%= escape(deptForm.getDepartmentHead()) %></p><% } %>
<% for (int i = 0; i < roles.length(); i++) { %>
<p>Role <%= escape(roles.getJSONObject(i).optJSONObject("org_role").optString("name")) %>: <%= escape(roles.getJSONObject(i).optJSONObject("user").optString("name")) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/DepartmentDef.do">
    <input type="hidden" name="deptId" value="<%= escape(deptId) %>">
<% if (!escape(ciId).isEmpty()) { %>
    <input type="hidden" name="ciId" value="<%= escape(ciId) %>">
<% } %>
    <input type="hidden" name="ciTypeId" value="<%= escape(request.getAttribute("ciTypeId")) %>">
    <input type="hidden" name="roleDetails" value="<%= escape(roleDetails) %>">
<% Vector ciInfo = (Vector) request.getAttribute("CIInfoProp");
   Vector properties = ciInfo == null ? new Vector() : (Vector) ciInfo.get(0);
   for (int i = 0; !properties.isEmpty() && i < ((Vector) properties.get(0)).size(); i++) {
       Object label = ((Vector) properties.get(0)).get(i);
       Object fieldType = ((Vector) properties.get(2)).get(i);
       String field = escape(((Vector) properties.get(3)).get(i));
       Object value = ((Vector) properties.get(5)).get(i);
       if (deptForm != null) {
           Map<String, String> loaded = new HashMap<>();
           loaded.put("ciName", deptForm.getDepartmentName());
           loaded.put("location", deptForm.getLocation());
           loaded.put("ciDescription", deptForm.getDescription());
           value = loaded.get(field) != null ? loaded.get(field) : value;
       }
       Object choices = ((Map) properties.get(6)).get(label); %>
    <p><%= escape(label) %>
<%     if ("pick-list".equals(fieldType)) { %>
        <select name="<%= field %>"><option value="-1"></option>
<%         for (Object choice : choices instanceof Map ? ((Map) choices).entrySet() : choices == null ? new ArrayList() : (Collection) choices) {
               Object key = choice instanceof Map.Entry ? ((Map.Entry) choice).getKey() : choice;
               Object text = choice instanceof Map.Entry ? ((Map.Entry) choice).getValue() : choice; %>
            <option value="<%= escape(key) %>"<%= Objects.toString(key).equals(Objects.toString(value)) ? " selected" : "" %>><%= escape(text) %></option>
<%         } %>
        </select>
<%     } else if ("multi-line".equals(fieldType)) { %>
        <textarea name="<%= field %>"><%= escape(value) %></textarea>
<%     } else { %>
        <input type="text" name="<%= field %>" value="<%= escape(value) %>">
<%     } %>
    </p>
<% } %>
<% if (deptId == null || "".equals(deptId)) { %>
    <input type="submit" name="addButton" value="Add">
<% } else { %>
    <input type="submit" name="saveButton" value="Save">
<% } %>
</form>
</body></html>
