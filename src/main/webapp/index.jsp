<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Help desk</title></head>
<body>
<h2>Help desk</h2>
<form action="WS.do"><input type="hidden" name="action" value="scan">
    Workstation id <input type="text" name="wsId"> <input type="submit" value="Scan Now"></form>
<form action="WSCopy.do">Workstation id <input type="text" name="wsId"> <input type="submit" value="Copy workstation"></form>
<p><a href="CITypes.do">CI types</a></p>
<form action="AddInstanceAttribute.do">CI id <input type="text" name="ciId"> <input type="submit" value="Instance attributes"></form>
<form action="CIRelationshipListView.do"><input type="hidden" name="action" value="Delete">
    Relationship id <input type="text" name="checkbox"> <input type="submit" value="Delete relationship"></form>
<p><a href="DepartmentDef.do">New department</a></p>
<form action="DepartmentDef.do"><input type="hidden" name="mode" value="edit">
    Department id <input type="text" name="deptID"> <input type="submit" value="Edit department"></form>
</body></html>
