<%@ page contentType="text/html" isErrorPage="true" %>
<html><head><title>OMM error</title></head>
<body>
<h2>Error</h2>
<p><%= oct.omm.jsp.Util.displayErrorMessage(request) %></p>
<p><a href="<%= request.getContextPath() %>/login.jsp">Log in</a></p>
</body></html>
