<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils" %>
<%-- Confirms the deletion of CI type ciTypeId. --%>
<% String ciTypeId = StringEscapeUtils.escapeHtml4(request.getParameter("ciTypeId")); %>
<html><head><title>Delete CI type</title></head>
<body>
<form method="post" action="<%= request.getContextPath() %>/CITypes.do">
    <input type="hidden" name="mode" value="delete">
    <input type="hidden" name="ciTypeId" value="<%= ciTypeId %>">
    <p>Delete CI type <%= ciTypeId %>?</p>
    <input type="submit" value="Delete">
</form>
<p><a href="<%= request.getContextPath() %>/CITypes.do">CI types</a></p>
</body></html>
