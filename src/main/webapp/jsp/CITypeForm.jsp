<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, java.util.Map, java.util.Objects, com.adventnet.servicedesk.cmdb.form.CITypesForm, org.apache.commons.lang3.StringEscapeUtils" %>
<%-- Adds a CI type, or edits the one in request attribute ciTypeID. --%>
<%! private String escape(Object value) {
        return StringEscapeUtils.escapeHtml4(Objects.toString(value, ""));
    } %>
<% String base = request.getContextPath();
   CITypesForm ciTypeForm = (CITypesForm) request.getAttribute("CITypesForm");
   Object ciTypeID = request.getAttribute("ciTypeID");
   String mapTo = "groups".equals(ciTypeForm.getMapTo()) ? "SupportGroup" : Objects.toString(ciTypeForm.getMapTo(), "");
   boolean mapToListed = "".equals(mapTo); %>
<html><head><title>CI type</title></head>
<body>
<jsp:include page="Messages.jsp"/>
<form method="post" action="<%= base %>/CITypes.do">
<% if (ciTypeID != null) { %><input type="hidden" name="ciTypeID" value="<%= ciTypeID %>"><% } %>
<p>Name <input type="text" name="ciType" value="<%= escape(ciTypeForm.getCiType()) %>"></p>
<p>Description <textarea name="description"><%= escape(ciTypeForm.getDescription()) %></textarea></p>
<p>Parent <select name="parentCIType"><option value="">None</option>
<% for (Object each : (List) request.getAttribute("CITypes")) {
       Map ciType = (Map) each;
       String id = ciType.get("TYPEID").toString();
       if (!id.equals(String.valueOf(ciTypeID))) { %>
<option value="<%= id %>"<%= id.equals(ciTypeForm.getParentCIType()) ? " selected" : "" %>><%= "&nbsp;&nbsp;".repeat((Integer) ciType.get("LEVEL")) + escape(ciType.get("TYPENAME")) %></option>
<%     }
   } %>
</select></p>
<p>Map to <select name="mapTo"><option value="">None</option>
<% for (Object each : (List) request.getAttribute("ProductTypes")) {
       Map.Entry productType = (Map.Entry) each;
       String key = productType.getKey().toString();
       mapToListed = mapToListed || key.equals(mapTo); %>
<option value="<%= escape(key) %>"<%= key.equals(mapTo) ? " selected" : "" %>><%= escape(productType.getValue()) %></option>
<% }
   if (!mapToListed) { %>
<option value="<%= escape(mapTo) %>" selected><%= escape(mapTo) %></option>
<% } %>
</select></p>
<input type="submit" name="save" value="Save">
</form>
<p><a href="<%= base %>/CITypes.do">CI types</a></p>
</body></html>
