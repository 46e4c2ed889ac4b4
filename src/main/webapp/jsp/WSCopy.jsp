<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.asset.form.WSCopyForm, org.apache.commons.lang3.StringEscapeUtils" %>
<% WSCopyForm copyForm = (WSCopyForm) request.getAttribute("WSCopyForm"); %>
<html><head><title>Copy workstation</title></head>
<body>
<jsp:include page="Messages.jsp"/>
<form method="post" action="<%= request.getContextPath() %>/WSCopy.do">
    <input type="hidden" name="wsId" value="<%= StringEscapeUtils.escapeHtml4(java.util.Objects.toString(copyForm.getWsId(), "")) %>">
    <input type="hidden" name="resourcePage" value="<%= StringEscapeUtils.escapeHtml4(java.util.Objects.toString(copyForm.getResourcePage(), "")) %>">
    Number of copies <input type="text" name="copyCount">
    <input type="submit" name="copy" value="Copy">
    <input type="submit" name="cancel" value="Cancel">
</form>
</body></html>
