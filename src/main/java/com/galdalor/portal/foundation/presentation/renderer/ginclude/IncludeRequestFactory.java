/*
 * Turns a parsed g:include element, the widget item and the user's servlet request into an
 * internal or an external include request. createIncludeRequest first resolves the context-root
 * variable in src and takes the element's method, or GET, as the default method. It then fills one
 * ParametersHolder with explicit http params, preference params, preference sets, preference maps,
 * the item's remaining preferences and proxy params. The request is internal when proxying is off
 * and UrlResolverUtil considers the raw src local; otherwise src is resolved against the directory
 * that holds the widget's source file, and the incoming headers plus X-Forwarded-For are copied
 * onto an external request. A missing required attribute or an unsupported method raises
 * ElementResolverException, which createIncludeRequest turns into a null result.
 */
package com.galdalor.portal.foundation.presentation.renderer.ginclude;

import com.galdalor.portal.commons.configuration.BackbaseConfiguration;
import com.galdalor.portal.foundation.commons.parser.model.DynamicContent;
import com.galdalor.portal.foundation.commons.parser.model.QualifiedName;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.conceptual.PropertyDefinition;
import com.galdalor.portal.foundation.presentation.renderer.ElementResolverException;
import com.galdalor.portal.foundation.presentation.renderer.VariableResolver;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.galdalor.portal.foundation.presentation.util.MustacheUtils;
import com.galdalor.portal.foundation.presentation.util.UrlResolverUtil;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.http.HttpMethod;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * Factory class with helper methods for creating g:include requests.
 */
public final class IncludeRequestFactory {

    private static final String ATTR_NAME = "name";
    private static final String ATTR_VALUE = "value";
    /**
     * This name is used in two places: as the g:include attribute that holds the target URL, and
     * as the item property that holds the widget's own source URL.
     */
    private static final String ATTR_URL = "src";
    private static final String ATTR_PROXY = "proxy";
    private static final String ATTR_METHOD = "method";
    private static final String ATTR_TYPE = "dataType";
    private static final String ATTR_CUSTOM_ERROR_HANDLING = "customErrorHandling";
    private static final String X_FORWARDED_FOR = "X-Forwarded-For";

    private IncludeRequestFactory() {
    }

    /**
     * Returns null when there is no item or the item has no src property. When
     * resolveAgainstServerRoot is true, the raw value read first is replaced by its
     * server-root-resolved form. In both cases the context root is stripped afterwards.
     */
    private static String getSourceFile(Item item, boolean resolveAgainstServerRoot) {
        if (item == null || item.getProperty(ATTR_URL) == null) {
            return null;
        }

        String sourceFile = item.getProperty(ATTR_URL).getInternalValue();
        if (resolveAgainstServerRoot) {
            sourceFile = MustacheUtils.resolveAgainstServerRoot(item.getProperty(ATTR_URL).getInternalValue());
        }

        sourceFile = FoundationUrlUtils.stripContextRoot(sourceFile);

        return sourceFile;
    }

    /**
     * returns a relative path URL to the widget resources (JS, CSS, FTL etc.),
     * using the widget source URL as a reference
     * <p>
     * Note: this method might return an absolute URL, if it considers that appropriate in a particular case
     */
    private static String getRelativePathToResources(Item widget) {
        // The widget source is used without resolving against the server root, so its value stays
        // as stored apart from the context root being stripped.
        String sourceFile = getSourceFile(widget, false);
        if (sourceFile == null) {
            return null;
        }

        // do not touch absolute URLs
        if (UrlUtils.isAbsoluteUrl(sourceFile) || sourceFile.startsWith("/")) {
            // An absolute or root-relative source keeps its own directory. For example,
            // "/widgets/news/index.html" gives "/widgets/news/".
            return StringUtils.substringBeforeLast(sourceFile, "/") + "/";
        }

        // A relative source is appended to the current request's context path and then cut at the
        // last slash. For example, context "/portal" and source "widgets/news/index.html" build
        // "/portal/widgets/news/index.html", which gives "/portal/widgets/news/".
        return StringUtils.substringBeforeLast(
                ServletUriComponentsBuilder.fromContextPath(ContextUtils.getCurrentRequest())
                        .path("/").path(sourceFile).build().getPath(),
                "/"
        ) + "/";
    }



    /**
     * Prefixes a relative URL with the given path.
     *
     * @param original the URL to resolve
     * @param pathToResolveRelativeResources the path to prefix relative URLs with
     * @return the resolved URL, or null if the original URL has no text
     */
    public static String resolveRelativeUrl(String original, String pathToResolveRelativeResources) {
        if (!org.springframework.util.StringUtils.hasText(original)) {
            return null;
        }
        // do not touch absolute URLs or the URLs that begin with context root
        if (original.startsWith("/") || !org.springframework.util.StringUtils.hasText(pathToResolveRelativeResources)) {
            return original;
        } else {
            // do not touch absolute URLs
            String resolved = original;
            if (org.springframework.util.StringUtils.hasLength(original) && !UrlUtils.isAbsoluteUrl(original)) {
                if (org.springframework.util.StringUtils.hasLength(pathToResolveRelativeResources)) {

                    resolved = pathToResolveRelativeResources + original;
                }
            }

            return resolved;
        }
    }

    /**
     * Creates an include request based on the G element and a serverside http request.
     *
     * @param content         content of the g:include element
     * @param item            widget item, used to resolve preferences
     * @param httpRequest     actual request from user, used to add headers to the remote request
     * @param config          configuration, used to read the integration servlet path
     * @return the include request, or null if it could not be created
     */
    public static IncludeRequest createIncludeRequest(DynamicContent content, Item item, HttpServletRequest httpRequest, BackbaseConfiguration config) {

        try {
            // The raw src attribute has its context-root variable replaced using the user's
            // request before anything else is done with it.
            String srcAttribute = content.getAttributes().get(ATTR_URL);
            srcAttribute = UrlResolverUtil.resolveContextRootVar(srcAttribute, httpRequest);

            // The element's method attribute sets the default method for all of its params, and
            // GET is used when the attribute is absent. The value goes to HttpMethod.valueOf, so
            // it must be a method name such as "POST".
            HttpMethod method = getHttpMethodFromElement(content.getAttributes(), HttpMethod.GET);

            ParametersHolder parametersHolder = new ParametersHolder();
            // Explicit params are added before addAllPreferences runs, so that method's
            // duplicate-key check can see them. Proxy params go into separate buckets of the same
            // holder.
            addParameters(content, item, parametersHolder, method);
            addProxyParameters(content, item, parametersHolder, method);

            IncludeRequest includeRequest;
            if (isRequestInternal(content)) {
                includeRequest = buildInternalIncludeRequest(httpRequest, srcAttribute, parametersHolder, config);
            } else {
                includeRequest = buildExternalIncludeRequest(content, item, httpRequest, srcAttribute, method,
                        parametersHolder);
            }

            return includeRequest;

        } catch (ElementResolverException e) {
            // A missing required param attribute or an unsupported method ends here, and the
            // caller gets null instead of an exception.
            return null;
        }
    }

    private static IncludeRequest buildExternalIncludeRequest(DynamicContent content, Item item,
                                                              HttpServletRequest httpRequest, String src, HttpMethod method, ParametersHolder parametersHolder) {

        // Only the text "true", in any letter case, enables the proxy; a missing attribute counts
        // as false.
        boolean usingProxy = Boolean.parseBoolean(content.getAttributes().get(ATTR_PROXY));
        String entryPoint = IncludeRequestFactory.getRelativePathToResources(item);
        // Item variables in src are resolved first. A relative result is then prefixed with the
        // widget's resource directory, and the result is passed through
        // UrlResolverUtil.resolveUrl.
        String absoluteUrl = resolveRelativeUrl(VariableResolver.resolveVariables(src, item), entryPoint);
        String remoteResourceUrl = UrlResolverUtil.resolveUrl(absoluteUrl);
        // Without a proxy, a blank resolved URL produces no request at all. With a proxy, the
        // request is built even when the URL is blank.
        if (!usingProxy && !org.springframework.util.StringUtils.hasText(remoteResourceUrl)) {
            return null;
        }

        boolean customErrorHandling = Boolean.parseBoolean(content.getAttributes().get(ATTR_CUSTOM_ERROR_HANDLING));

        ExternalIncludeRequest includeRequest = new ExternalIncludeRequest(remoteResourceUrl, method,
                usingProxy, customErrorHandling, parametersHolder);

        includeRequest.setOriginalRequest(httpRequest);
        // Every incoming header is copied with all of its values, and then X-Forwarded-For is set
        // from the incoming request's remote address.
        addHeadersFromRequest(httpRequest, includeRequest);
        addXForwardedForHeader(httpRequest, includeRequest);
        if (usingProxy) {
            // Only proxied external requests call initializeFields here, whereas internal requests
            // always call it.
            includeRequest.initializeFields();
        }
        return includeRequest;
    }

    private static InternalIncludeRequest buildInternalIncludeRequest(HttpServletRequest httpRequest, String src,
                                                                      ParametersHolder parametersHolder, BackbaseConfiguration config) {
        // replaceFirst treats the context path as a regular expression and removes its first
        // match. For example, "/portal/services/x" with context "/portal" becomes "/services/x".
        String uri = src.replaceFirst(httpRequest.getContextPath(), "");
        InternalIncludeRequest internalIncludeRequest = new InternalIncludeRequest(httpRequest, parametersHolder);
        internalIncludeRequest.setRequestURI(uri);
        String integrationServletPath = config.getString("foundation.integration.servletPath");
        // StringUtils.replace removes every occurrence of the configured integration servlet path.
        // For example, "/services/rest/x" with servlet path "/services" gives the path info
        // "/rest/x".
        internalIncludeRequest.setPathInfo(StringUtils.replace(uri, integrationServletPath, ""));

        internalIncludeRequest.initializeFields();
        return internalIncludeRequest;
    }

    private static void addHeadersFromRequest(HttpServletRequest httpRequest, ExternalIncludeRequest includeRequest) {

        for (Enumeration<String> headerNames = httpRequest.getHeaderNames(); headerNames.hasMoreElements(); ) {
            String headerName = headerNames.nextElement();
            includeRequest.setHeader(headerName, Collections.list(httpRequest.getHeaders(headerName)));
        }
    }

    private static void addXForwardedForHeader(HttpServletRequest httpRequest, ExternalIncludeRequest includeRequest) {

        includeRequest.setHeader(X_FORWARDED_FOR, httpRequest.getRemoteAddr());
    }

    /**
     * When the element has no param children at all, this returns at once, so addAllPreferences is
     * skipped as well. The order of the calls matters because addAllPreferences skips keys that
     * earlier calls already added as GET parameters.
     */
    private static void addParameters(DynamicContent content, Item item, ParametersHolder holder,
                                      HttpMethod httpMethod) throws ElementResolverException {
        if (content.getParameters() == null) {
            return;
        }

        addHttpParam(content, item, holder, httpMethod);
        addPreferenceParam(content, item, holder, httpMethod);
        addParamSet(content, item, holder, httpMethod);
        addParamMap(content, item, holder, httpMethod);
        addAllPreferences(item, holder, httpMethod);

    }

    /**
     * Both name and value are required and both have item variables resolved. A method attribute
     * on the param overrides the include's default method.
     */
    private static void addHttpParam(DynamicContent content, Item item, ParametersHolder holder, HttpMethod httpMethod) throws ElementResolverException {
        List<Map<String, String>> parameters = content.getParameters().get(QualifiedName.G_HTTP_PARAM.
                getLocalPart());
        if (parameters != null) {
            for (Map<String, String> paramElement : parameters) {
                String parameterName = VariableResolver.resolveVariables(readRequiredAttribute(paramElement, ATTR_NAME), item);
                String parameterValue = VariableResolver.resolveVariables(readRequiredAttribute(paramElement, ATTR_VALUE), item);
                HttpMethod method = getHttpMethodFromElement(paramElement, httpMethod);

                addParameter(holder, paramElement, parameterName, parameterValue, method);
            }
        }
    }

    /**
     * The name is required but has no variables resolved. The value is the item property of that
     * name, or "" when the item has no such property.
     */
    private static void addPreferenceParam(DynamicContent content, Item item, ParametersHolder holder, HttpMethod httpMethod) throws ElementResolverException {
        List<Map<String, String>> parameters = content.getParameters().get(QualifiedName.G_PREFERENCE_PARAM.
                getLocalPart());
        if (parameters != null) {
            for (Map<String, String> preferenceParamElement : parameters) {
                String parameterName = readRequiredAttribute(preferenceParamElement, ATTR_NAME);
                HttpMethod method = getHttpMethodFromElement(preferenceParamElement, httpMethod);
                BasePropertyValue<?> property = item.getProperty(parameterName);
                String parameterValue = "";
                if (property != null) {
                    parameterValue = property.getInternalValue();
                }
                addParameter(holder, preferenceParamElement, parameterName, parameterValue, method);
            }
        }
    }

    /**
     * Every valued property whose type matches dataType, ignoring case, is added. If a name
     * attribute is given, all matched properties are added under that one name; otherwise each is
     * added under its own property name.
     */
    private static void addParamSet(DynamicContent content, Item item, ParametersHolder holder,
                                    HttpMethod httpMethod) throws ElementResolverException {
        List<Map<String, String>> parameters = content.getParameters().get(QualifiedName.G_PREFERENCE_PARAM_SET.
                getLocalPart());
        if (parameters != null) {
            for (Map<String, String> preferenceParamElement : parameters) {
                String dataType = readRequiredAttribute(preferenceParamElement, ATTR_TYPE);
                String paramName = preferenceParamElement.get(ATTR_NAME);
                HttpMethod method = getHttpMethodFromElement(preferenceParamElement, httpMethod);
                for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
                    BasePropertyValue propertyValue = property.getValue();
                    // skip properties without a value
                    if (propertyValue != null && dataType.equalsIgnoreCase(propertyValue.getType())) {
                        addParameter(holder, preferenceParamElement, paramName == null ? property.getName() : paramName,
                                propertyValue.getInternalValue(), method);
                    }
                }
            }
        }
    }

    private static void addParamMap(DynamicContent content, Item item, ParametersHolder holder,
                                    HttpMethod httpMethod) throws ElementResolverException {
        List<Map<String, String>> parameters = content.getParameters().get(QualifiedName.G_PREFERENCE_PARAM_MAP.
                getLocalPart());
        if (parameters != null) {
            for (Map<String, String> preferenceParamElement : parameters) {
                String dataType = readRequiredAttribute(preferenceParamElement, ATTR_TYPE);
                String paramName = preferenceParamElement.get(ATTR_NAME);
                HttpMethod method = getHttpMethodFromElement(preferenceParamElement, httpMethod);

                for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
                    BasePropertyValue propertyValue = property.getValue();
                    // skip properties without a value
                    if (propertyValue != null && dataType.equalsIgnoreCase(propertyValue.getType())) {
                        // The key is built from the property value's stored type, not from the
                        // dataType attribute. For example, type "boolean", name "flags" and
                        // property "visible" give "boolean.flags.visible"; with no name they give
                        // "boolean.visible".
                        String paramKey = propertyValue.getType() + ".";
                        if (paramName != null) {
                            paramKey += paramName + ".";
                        }
                        paramKey += property.getName();

                        addParameter(holder, preferenceParamElement, paramKey, propertyValue.getInternalValue(), method);
                    }
                }
            }
        }
    }

    /**
     * Adds every valued property under the include's default method. The key carries a type prefix
     * unless the type is "string", ignoring case: a string "title" gives "title", and an int
     * "count" gives "int.count". A key is skipped when it is already present among the GET
     * parameters only.
     */
    private static void addAllPreferences(Item item, ParametersHolder holder,
                                          HttpMethod httpMethod) throws ElementResolverException {
        for (PropertyDefinition property : item.getPropertyDefinitions().values()) {
            BasePropertyValue propertyValue = property.getValue();
            if (propertyValue != null) {
                String paramKey  = "";
                if (!propertyValue.getType().equalsIgnoreCase("string")) {
                    paramKey += propertyValue.getType() + ".";
                }
                paramKey += property.getName();

                if (!holder.getAllGetParameters().containsKey(paramKey)) {
                    addParameter(holder, null, paramKey, propertyValue.getInternalValue(), httpMethod);
                }
            }
        }
    }
    /**
     * Get HTTP method from the element. If the method attribute is missing, provide the default value.
     *
     * @param paramElement the param element
     * @param defaultMethod the default method
     * @return the HTTP method of the element
     */
    private static HttpMethod getHttpMethodFromElement(Map<String, String> paramElement, HttpMethod defaultMethod) {
        String methodAttributeValue = paramElement.get(ATTR_METHOD);
        return methodAttributeValue == null ? defaultMethod : HttpMethod.valueOf(methodAttributeValue);
    }

    private static void addProxyParameters(DynamicContent content, Item item, ParametersHolder holder,
                                           HttpMethod httpMethod) throws ElementResolverException {
        // Proxy params are read through getParams and land in their own proxy GET and POST
        // buckets. As with http params, both name and value are required and have item variables
        // resolved.
        List<Map<String, String>> paramElements = content.getParams(QualifiedName.G_PROXY_PARAM);
        if (paramElements != null) {
            for (Map<String, String> paramElement : paramElements) {
                String parameterName = VariableResolver.resolveVariables(readRequiredAttribute(paramElement, ATTR_NAME), item);
                String parameterValue = VariableResolver.resolveVariables(readRequiredAttribute(paramElement, ATTR_VALUE), item);
                HttpMethod method = getHttpMethodFromElement(paramElement, httpMethod);

                // Any method other than GET or POST, for example PUT, throws, and
                // createIncludeRequest then returns null.
                switch (method) {
                    case GET:
                        holder.addProxyGetParameter(parameterName, parameterValue);
                        break;

                    case POST:
                        holder.addProxyPostParameter(parameterName, parameterValue);
                        break;

                    default:
                        throw new ElementResolverException("unknown HTTP method [" + method + "]", paramElement);
                }
            }
        }
    }

    private static void addParameter(ParametersHolder holder, Map<String, String> element, String name,
                                     String value, HttpMethod method) throws ElementResolverException {
        // Only GET and POST are accepted. Other methods throw with the offending element, which is
        // null for the item's remaining preferences.
        switch (method) {
            case GET:
                holder.addGetParameter(name, value);
                break;

            case POST:
                holder.addPostParameter(name, value);
                break;

            default:
                throw new ElementResolverException("unknown HTTP method [" + method + "]", element);
        }
    }

    private static String readRequiredAttribute(Map<String, String> paramElement, String attributeName)
            throws ElementResolverException {
        // The exception carries an empty XPath and a null element, so the message names only the
        // missing attribute.
        String parameterName = paramElement.get(attributeName);
        if (parameterName == null) {
            throw new ElementResolverException(
                    "the g:param child element doesn't have the required [" + attributeName + "] attribute; " +
                            "XPath to element in question: []", null);
        }
        return parameterName;
    }

    private static boolean isRequestInternal(DynamicContent content) {
        Map<String, String> attrs = content.getAttributes();
        // The check uses the raw src attribute, before the context-root variable is resolved. A
        // proxied include is always external.
        return !Boolean.parseBoolean(attrs.get(ATTR_PROXY))
                && UrlResolverUtil.isLocalRequest(attrs.get(ATTR_URL));
    }
}
