<%-- The default widget view: the widget's title. --%>
<%@ page contentType="text/html;charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true"
         import="com.galdalor.portal.foundation.domain.conceptual.Item,org.springframework.util.StringUtils,org.springframework.web.util.HtmlUtils" %>
<% Item item = (Item) request.getAttribute("item");
   String title = StringUtils.hasText(item.getTitle()) ? item.getTitle() : item.getName(); %>
<html>
<head></head>
<body class="widget" data-name="<%= HtmlUtils.htmlEscape(item.getName()) %>">
<h3><%= HtmlUtils.htmlEscape(title) %></h3>
</body>
</html>
