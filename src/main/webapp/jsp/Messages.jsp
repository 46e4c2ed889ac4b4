<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.lang3.StringEscapeUtils" %>
<%-- The outcome of an operation: the request's messages and CI id; also included by other pages. --%>
<h2><%= StringEscapeUtils.escapeHtml4(java.util.Objects.toString(request.getAttribute("tabName"), "")) %></h2>
<% for (String name : new String[]{"operation_success", "operation_failed", "operation_info", "ciId"}) {
       Object value = request.getAttribute(name) != null ? request.getAttribute(name) : request.getParameter(name);
       if (value != null) { %>
<p class="<%= name %>"><%= name %>: <%= StringEscapeUtils.escapeHtml4(value.toString()) %></p>
<%     }
   } %>
<p><a href="<%= request.getContextPath() %>/index.jsp">Home</a></p>
