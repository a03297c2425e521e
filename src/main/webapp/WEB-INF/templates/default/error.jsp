<%-- The server-scoped error page (special page ErrorPage): included into the response of a page request that failed,
     with the message in the request parameter errorMessage. --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
         import="org.springframework.util.StringUtils,org.springframework.web.util.HtmlUtils" %>
<% String message = request.getParameter("errorMessage"); %>
<!DOCTYPE html>
<html>
<head></head>
<body class="error">
<h1>The page could not be shown</h1>
<% if (StringUtils.hasText(message)) { %><p><%= HtmlUtils.htmlEscape(message) %></p><% } %>
</body>
</html>
