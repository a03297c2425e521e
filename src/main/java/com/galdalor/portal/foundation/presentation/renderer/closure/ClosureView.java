/*
 * Renders a portal item on the server with a Closure template compiled to Tofu. The view reads the
 * template source from its URL through ResourceReader and caches the compiled result by URL and
 * parent item name. It then renders the template named by the item's template bundle, passing the
 * item's mapped data and request-wide injected values. A "config" property on the item also wraps
 * the output in an HTML page whose head holds resources taken from that config file.
 * ClosureViewResolver sets all three collaborators before the view is used.
 */
package com.galdalor.portal.foundation.presentation.renderer.closure;

import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.domain.model.Template;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.util.BidiUtils;
import com.galdalor.portal.foundation.presentation.util.BuildConfigUtils;
import com.galdalor.portal.foundation.presentation.util.SecurityUtils;
import com.galdalor.portal.foundation.presentation.util.UiFormatterUtil;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.template.soy.SoyFileSet;
import com.google.template.soy.SoyModule;
import com.google.template.soy.data.SanitizedContent;
import com.google.template.soy.data.UnsafeSanitizedContentOrdainer;
import com.google.template.soy.tofu.SoyTofu;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.cache.Cache;
import org.springframework.web.servlet.support.RequestContextUtils;
import org.springframework.web.servlet.view.AbstractUrlBasedView;

public class ClosureView extends AbstractUrlBasedView {

    /**
     * Set by ClosureViewResolver.buildView; rendering needs all three of these fields to be set.
     */
    private transient ResourceReader resourceReader;
    private transient HTMLParser htmlParser;
    private transient Cache cache;

    public void setResourceReader(ResourceReader pResourceReader) {
        this.resourceReader = pResourceReader;
    }

    public void setHtmlParser(HTMLParser pHtmlParser) {
        this.htmlParser = pHtmlParser;
    }

    public void setCache(Cache pCache) {
        this.cache = pCache;
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> model, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        // The model must hold the item under "item"; its properties, template and name drive
        // everything below.
        Item item = (Item) model.get("item");
        PrintWriter writer = response.getWriter();
        boolean hasConfig = item.hasProperty("config");
        if (hasConfig) {
            writer.println("<html>");
            writer.println("<head>");

            BasePropertyValue<?> configProperty = item.getProperty("config");
            String configFile = configProperty.getInternalValue();
            // The config property's internal value is taken as a resource path, read in full as
            // text.
            String configContent = resourceReader.readAsString(new CanonicalPath(configFile));

            // Only the resources HTMLParser extracts from the config content are written into the
            // head.
            String resources = htmlParser.extractResourceFromContent(new StringReader(configContent));
            writer.print(resources);
            writer.println("</head>");
            writer.println("<body>");
        }

        // Both maps are built before compiling, and both are handed to the renderer as plain maps.
        Map<String, Object> closureModel = resolveClosureModel(request, item);
        Map<String, Object> injectedRequestData = getInjectDataFromRequest(request);

        SoyTofu soyTofu = compileOrGetTemplate(item);
        String templateName = resolveTemplateName(item);
        // The compiled file set can hold several templates, and this picks the one matching the
        // item's bundle and template name.
        SoyTofu.Renderer renderer = soyTofu.newRenderer(templateName);

        renderer.setData(closureModel);
        // Injected data reaches templates as $ij values, separate from the item data under "item".
        renderer.setIjData(injectedRequestData);
        renderer.render(writer);

        // Closes the page only when the opening tags were written above, keeping the markup
        // balanced.
        if (hasConfig) {
            writer.println("</body>");
            writer.println("</html>");
        }        
    }
    
    /**
     * Returns the cached Tofu for this URL and parent item, and otherwise reads the view's URL,
     * compiles it with the foundation's Soy module and stores the result for later renders.
     */
    private SoyTofu compileOrGetTemplate(Item item) throws IOException {

        String url = getUrl();

        // Items that share both the view URL and the parent item name reuse a single compiled
        // template.
        String cacheKey = this.generateCacheKey(item);
        SoyTofu soyTofu;

        Cache.ValueWrapper valueWrapper = cache.get(cacheKey);
        if (valueWrapper == null) {
            Injector injector = Guice.createInjector(new SoyModule(), new FoundationClosureModule());
            SoyFileSet.Builder builder = injector.getInstance(SoyFileSet.Builder.class);
            String resourceString = resourceReader.readAsString(new CanonicalPath(url));

            builder.add(resourceString, url);
            soyTofu = builder.build().compileToTofu();
            cache.put(cacheKey, soyTofu);
        } else {
            soyTofu = (SoyTofu) valueWrapper.get();
        }
        return soyTofu;
    }

    /**
     * Wraps the item's mapped data under the key "item", reusing the entry a ClosureMapper already
     * stored for this item name in the request when there is one.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Object> resolveClosureModel(HttpServletRequest request, Item item) {

        Map<String, Object> closureModel = new HashMap<String, Object>();
        Object itemMap = null;

        Map<String, Object> closureMap = (Map<String, Object>) request
                .getAttribute(ClosureMapper.CLOSURE_MAP);

        if (closureMap != null) {
            itemMap = closureMap.get(item.getName());
        }

        // if widget was not already mapped
        if (itemMap == null) {

            // Visiting with a ClosureMapper both builds the map and stores it in the request's
            // closure map for later lookups.
            ClosureMapper mapper = new ClosureMapper();
            item.visit(mapper);

            closureModel.put("item", mapper.getMap());

        } else {
            closureModel.put("item", itemMap);
        }

        return closureModel;
    }

    /**
     * Turns the template's BundleName property into a Soy namespace and appends the template name.
     * For example, bundle "[BBHOST]/widgets/my-list" with template "ListTemplate" gives
     * "[BBHOST]_widgets_my_list", then "widgets_my_list.ListTemplate".
     */
    private String resolveTemplateName(Item item) {

        Template template = item.getTemplate();
        String bundleName = template.getProperty("BundleName").getInternalValue();

        // The "[BBHOST]_" prefix can only be removed after the slash replacement has produced its
        // underscore, so the order of these replacements matters.
        String templateName = bundleName.replace(".", "_").replace("-", "_").replace("/", "_").replace("[BBHOST]_", "")
                + "." + template.getName();

        return templateName;
    }

    /**
     * Plain concatenation without a separator, so the key is the URL followed directly by the
     * parent item name.
     */
    private String generateCacheKey(Item item) {
        return getUrl() + item.getParentItemName();
    }

    @Override
    public boolean checkResource(Locale locale) throws Exception {
        return resourceReader.exists(new CanonicalPath(getUrl()));
    }

    /**
     * Collects per-request values that every template can read as injected data: context root,
     * user, build, mode flags, text direction, roles, date format, locale and the current link.
     */
    private Map<String, Object> getInjectDataFromRequest(HttpServletRequest request) {

        Map<String, Object> injectedData = new HashMap<String, Object>();
        injectedData.put("portalContextRoot", request.getContextPath());
        injectedData.put("authenticatedUserName", SecurityUtils.getAuthenticatedUserName());
        injectedData.put("buildVersion", BuildConfigUtils.getBuildVersion());
        injectedData.put("designmode", ThreadLocalRequestContext.getContext().isDesignMode());
        injectedData.put("devmode", ThreadLocalRequestContext.getContext().isDevMode());

        // A missing or unrecognized previewMode parameter parses to false.
        String previewModeParameter = request.getParameter("previewMode");
        injectedData.put("previewMode", Boolean.parseBoolean(previewModeParameter));
        injectedData.put("direction", BidiUtils.getDirValue(request));
        injectedData.put("isAdmin", SecurityUtils.isAdminAuthorized());
        injectedData.put("isManager", SecurityUtils.isManagerAuthorized());
        injectedData.put("groupAuthority", SecurityUtils.getGroupsAsList());

        // The date format is marked as trusted JavaScript so templates can emit it as JS without
        // escaping.
        SanitizedContent dateFormatSafeJs = UnsafeSanitizedContentOrdainer.ordainAsSafe(
                UiFormatterUtil.getLocaleDateTimeFormat(request),
                SanitizedContent.ContentKind.JS);

        injectedData.put("dateformat", dateFormatSafeJs);
        injectedData.put("locale", RequestContextUtils.getLocale(request).toString());

        // A link in the request is mapped the same way as items; without one, "link" is present
        // with a null value.
        Link link = (Link) request.getAttribute("link");
        if (link == null) {
            injectedData.put("link", null);
        } else {
            ClosureMapper linkMapper = new ClosureMapper();
            link.visit(linkMapper);
            injectedData.put("link", linkMapper.getMap());
        }

        return injectedData;
    }
}
