<%@ page contentType="text/html; charset=UTF-8" import="java.util.Iterator, java.util.Objects, com.adventnet.ds.query.Column, com.adventnet.ds.query.Criteria, com.adventnet.persistence.Row, com.adventnet.servicedesk.cmdb.form.AddInstanceAttributeForm, com.adventnet.servicedesk.utils.DataAccessUtil, org.apache.commons.lang3.StringEscapeUtils" %>
<%-- A CI's instance attributes: the list with delete links, and a form adding one. --%>
<%! private String escape(Object value) {
        return StringEscapeUtils.escapeHtml4(Objects.toString(value, ""));
    } %>
<% String base = request.getContextPath();
   AddInstanceAttributeForm attributeForm = (AddInstanceAttributeForm) request.getAttribute("AddInstanceAttributeForm");
   String ciId = attributeForm.getCiId(); %>
<html><head><title>Instance attributes</title></head>
<body>
<h2>Instance attributes of <%= escape(attributeForm.getCiName()) %></h2>
<% if (ciId != null) { %>
<table>
<% Iterator rows = DataAccessUtil.getInstance().get("InstanceAttributes", new Criteria(Column.getColumn("InstanceAttributes", "CIID"), ciId, 0)).getRows("InstanceAttributes");
   while (rows.hasNext()) {
       Row row = (Row) rows.next(); %>
<tr><td><%= escape(row.get("ATTRIBUTENAME")) %></td><td><%= escape(row.get("ATTRIBUTEVALUE")) %></td>
<td><a href="<%= base %>/AddInstanceAttribute.do?action=delete_Instance_Attribute&primarykeyid=<%= row.get("PRIMARYKEYID") %>&ciId=<%= escape(ciId) %>">Delete</a></td></tr>
<% } %>
</table>
<% } %>
<form method="post" action="<%= base %>/AddInstanceAttribute.do">
    <input type="hidden" name="ciId" value="<%= escape(ciId) %>">
    Name <input type="text" name="labelName"> Value <input type="text" name="labelValue">
    <input type="submit" name="save" value="Add">
</form>
</body></html>
