<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Not authorized</title></head>
<body>
<h2>Not authorized</h2>
<p>You are not authorized to perform this operation.</p>
<p><a href="<%= request.getContextPath() %>/index.jsp">Home</a></p>
</body></html>
