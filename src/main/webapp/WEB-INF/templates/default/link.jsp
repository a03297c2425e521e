<%-- The default link view: the link's title and its child links, each rendered by its own view. --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
         import="com.galdalor.portal.foundation.domain.conceptual.Item,org.springframework.util.StringUtils,org.springframework.web.util.HtmlUtils,
                 com.galdalor.portal.foundation.domain.model.BaseContainer" %>
<%@ taglib prefix="b" uri="/WEB-INF/tld/portal.tld" %>
<% Item item = (Item) request.getAttribute("item");
   String title = StringUtils.hasText(item.getTitle()) ? item.getTitle() : item.getName(); %>
<html>
<head></head>
<body class="link" data-name="<%= HtmlUtils.htmlEscape(item.getName()) %>">
<h2><%= HtmlUtils.htmlEscape(title) %></h2>
<% for (Item child : ((BaseContainer) item).getChildren()) {
       pageContext.setAttribute("child", child); %>
<b:include src="${child}"/>
<% } %>
</body>
</html>
