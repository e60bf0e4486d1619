<%@ page contentType="text/html" session="false" import="oct.omm.jsp.OJspMember" %>
<%
    String message = null;
    HttpSession session = request.getSession(false);
    OJspMember user = session == null ? null : (OJspMember)session.getAttribute("SessionObj");
    if (request.getParameter("logout") != null) {
        if (user != null) user.disconnect(request);
        user = null;
        message = "Logged out.";
    } else if (request.getParameter("Uid") != null) {
        OJspMember member = new OJspMember();
        try {
            member.connect(request);
            request.getSession().setAttribute("SessionObj", member);
            user = member;
        } catch (oct.omm.common.OmsException e) {
            message = "Login failed: " + e.getMessage();
        }
    }
%>
<html><head><title>OMM login</title></head>
<body>
<% if (message != null) { %><p><%= message %></p><% } %>
<% if (user != null && user.getSession() != null) { %>
<p>Logged in as <%= user.getUid() %>.</p>
<form method="post" action="login.jsp"><input type="submit" name="logout" value="Log out"></form>
<% } else { %>
<form method="post" action="login.jsp">
Pool <input name="Host" value="OmmPool"><br>
Organization <input name="orgname"><br>
User <input name="Uid"><br>
Password <input type="password" name="Password"><br>
<input type="submit" value="Log in">
</form>
<% } %>
</body></html>
