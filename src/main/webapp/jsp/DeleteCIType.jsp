<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils" %>
<%-- Confirms the deletion of CI type ciTypeId, warning of the CIs that go with it. --%>
<% String ciTypeId = StringEscapeUtils.escapeHtml4(request.getParameter("ciTypeId"));
   String warning = com.adventnet.servicedesk.cmdb.util.CMDBUtil.getInstance().getDeleteCITypePopUpContent(new Long(ciTypeId), false); %>
<html><head><title>Delete CI type</title></head>
<body>
<form method="post" action="<%= request.getContextPath() %>/CITypes.do">
    <input type="hidden" name="mode" value="delete">
    <input type="hidden" name="ciTypeId" value="<%= ciTypeId %>">
    <% if (warning != null) { %><p><%= StringEscapeUtils.escapeHtml4(warning) %></p><% } %>
    <p>Delete CI type <%= ciTypeId %>?</p>
    <input type="submit" value="Delete">
</form>
<p><a href="<%= request.getContextPath() %>/CITypes.do">CI types</a></p>
</body></html>
