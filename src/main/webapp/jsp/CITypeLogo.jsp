<%@ page contentType="text/html; charset=UTF-8" import="java.util.Objects, com.adventnet.servicedesk.cmdb.form.CITypeUtilsForm, org.apache.commons.lang3.StringEscapeUtils" %>
<%-- The icon of CI type ciTypeId: a multipart form uploading a PNG, JPEG or GIF. --%>
<% CITypeUtilsForm logoForm = (CITypeUtilsForm) request.getAttribute("CITypeUtilsForm");
   String ciTypeId = StringEscapeUtils.escapeHtml4(Objects.toString(logoForm.getCiTypeId(), ""));
   Object imageName = request.getAttribute("updatedImageName"); %>
<html><head><title>CI type icon</title></head>
<body>
<jsp:include page="Messages.jsp"/>
<% if (request.getAttribute("failure") != null) { %><p><%= StringEscapeUtils.escapeHtml4(request.getAttribute("failure").toString()) %></p><% } %>
<% if (imageName != null) { %><p>Icon saved as <%= StringEscapeUtils.escapeHtml4(imageName.toString()) %></p><% } %>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/CITypeUtils.do?from=addImage">
    <input type="hidden" name="ciTypeId" value="<%= ciTypeId %>">
    Icon of CI type <%= ciTypeId %> <input type="file" name="ciTypeLogo" accept="image/png,image/jpeg,image/gif">
    <input type="submit" name="saveCITypeLogo" value="Save">
</form>
<p><a href="<%= request.getContextPath() %>/CITypes.do">CI types</a></p>
</body></html>
