<%@ page contentType="text/html; charset=UTF-8" import="java.util.List, java.util.Map, org.apache.commons.lang3.StringEscapeUtils" %>
<%-- The CI types as a tree (CITypes); the hidden ones too with show_hidden_citypes. --%>
<% String base = request.getContextPath();
   List ciTypes = (List) request.getAttribute("CITypes");
   boolean showHidden = "true".equals(request.getAttribute("show_hidden_citypes")); %>
<html><head><title>CI types</title></head>
<body>
<jsp:include page="Messages.jsp"/>
<% if ("false".equals(request.getAttribute("technicianAllowed"))) { %>
<p>Only technicians may manage CI types.</p>
<% } else if (ciTypes == null) { %>
<p><a href="<%= base %>/CITypes.do">CI types</a></p>
<% } else { %>
<p><a href="<%= base %>/CITypes.do?mode=editBaseElement">Add CI type</a>
<% if (request.getAttribute("isCITypeHidden") != null && !showHidden) { %>
 | <a href="<%= base %>/CITypes.do?mode=hiddenCITypes">Show hidden CI types</a>
<% } %></p>
<table>
<tr><th>CI type</th><th>Id</th><th>Visible</th><th></th></tr>
<% for (Object each : ciTypes) {
       Map ciType = (Map) each;
       Object id = ciType.get("TYPEID");
       boolean visible = Boolean.TRUE.equals(ciType.get("ISVISIBLE"));
       if (visible || showHidden) { %>
<tr><td style="padding-left:<%= 20 * (Integer) ciType.get("LEVEL") %>px"><%= StringEscapeUtils.escapeHtml4((String) ciType.get("TYPENAME")) %></td>
<td><%= id %></td><td><%= visible ? "yes" : "no" %></td>
<td><% if (visible) { %><a href="<%= base %>/CITypes.do?mode=edit&ciTypeID=<%= id %>">Edit</a>
 <a href="<%= base %>/CITypes.do?mode=deleteCITypePopup&ciTypeId=<%= id %>">Delete</a>
 <a href="<%= base %>/CITypeUtils.do?from=openImagePopup&ciTypeId=<%= id %>">Icon</a>
<% } else { %><a href="<%= base %>/CITypes.do?mode=visibleCITypes&ciTypeIds=<%= id %>">Make visible</a><% } %></td></tr>
<%     }
   } %>
</table>
<% } %>
</body></html>
