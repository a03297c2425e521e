/*
 * Extends Spring's dispatcher so that item pages are rendered by the portal's own renderer, while
 * other views follow the standard Spring path. For each request, doService installs a thread-local
 * response wrapper factory. Render then resolves a device-specific view for the model's item. A
 * marshalling view is rendered by Spring; any other view gets a before-rendering event, cache
 * headers and markup from RenderItemRenderer. Both paths may then store the request's URL-level
 * cache entity. Multipart parsing is limited to paths matching the configured inclusion patterns,
 * whose matcher is built during super.init through initFrameworkServlet.
 */
package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheKey;
import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.utils.context.RequestContext;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.domain.caching.UrlLevelCacheEntity;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.BaseContainer;
import com.galdalor.portal.foundation.domain.presentation.event.BeforeServerSideRenderingEvent;
import com.galdalor.portal.foundation.extensionapi.event.handler.EventHandlerException;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.urllevelcache.entity.RenderedResponseCacheEntity;
import com.galdalor.portal.foundation.presentation.urllevelcache.view.UrlLevelCacheMarshallingView;
import com.galdalor.portal.foundation.presentation.util.SpringBeanProvider;
import com.galdalor.portal.foundation.presentation.wrapper.ThreadLocalResponseWrapperFactory;

import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.multipart.MultipartException;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.View;

/**
 * <p/> The DispatcherServlet is responsible for letting Spring beans respond to incoming requests. Typically annotated
 * with @Controller
 */
public class PortalDispatcherServlet extends DispatcherServlet {
    public static final String XML_BODY_KEY = "xml_body";

    /**
     * Header names that setCacheHeaders checks and sets as a group.
     */
    public static final String CACHE_CONTROL = "Cache-Control";

    public static final String EXPIRES = "Expires";

    public static final String PRAGMA = "Pragma";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(PortalDispatcherServlet.class);

    private static final long serialVersionUID = 1L;

    /**
     * Transient because the servlet is serializable; these collaborators are fetched again in init
     * and initFrameworkServlet rather than restored.
     */
    private transient RenderItemRenderer renderItemRenderer;

    private transient UrlLevelCacheManager urlLevelCacheManager;

    private transient MultipartPathMatcher multipartPathMatcher;

    private transient EventDispatcher eventDispatcher;

    @Override
    public void init(final ServletConfig config) throws ServletException {
        // Must run first: FrameworkServlet initialisation creates the web application context and
        // calls initFrameworkServlet, so the multipart matcher exists before any request arrives.
        super.init(config);
        renderItemRenderer = SpringBeanProvider.getRenderItemRenderer();
        urlLevelCacheManager = SpringBeanProvider.getUrlLevelCacheManager();
        eventDispatcher = SpringBeanProvider.getEventDispatcher();
    }

    /**
     * Builds the multipart path matcher from the "multipartInclusions" bean of the web application context.
     */
    @Override
    protected void initFrameworkServlet() throws ServletException {
        LOGGER.info("initFrameworkServlet");
        // The bean must be a Set of regex strings; if no bean has this name, getBean throws and
        // the servlet fails to start.
        Set<String> multipartInclusions = getWebApplicationContext().getBean(
                "multipartInclusions", Set.class);
        multipartPathMatcher = new MultipartPathMatcher(multipartInclusions);
        LOGGER.debug("Configured {} URI strings for multipart handling.", multipartInclusions.size());
    }

    @Override
    protected void doService(final HttpServletRequest request, final HttpServletResponse response) throws Exception {
        // g:include rendering takes its response wrappers from the factory of this thread
        ThreadLocalResponseWrapperFactory.initialize(response);
        try {
            super.doService(request, response);
        } finally {
            // Runs even when dispatching throws, so a pooled thread never keeps the previous
            // request's response wrappers.
            ThreadLocalResponseWrapperFactory.cleanup();
        }
    }

    @Override
    protected void render(final ModelAndView modelAndView, final HttpServletRequest request,
                          final HttpServletResponse response) throws Exception {

        try {
            //Collecting the locale resolver and resolving the locale
            LocaleResolver localeResolver = (LocaleResolver)request.getAttribute(LOCALE_RESOLVER_ATTRIBUTE);
            // Uses the resolver that Spring stored on the request during doService; the same
            // locale drives the view resolution below.
            Locale locale = localeResolver.resolveLocale(request);
            //Setting the locale to the response
            response.setLocale(locale);

            Map<String, Object> model = modelAndView.getModel();
            Item item = (Item)model.get("item");

            //If the item and its template are present, we go forward with rendering it
            if (item != null && item.getTemplate() != null) {
                //Resolving the device specific view of the template
                View view = resolveViewName(item.getTemplate().getDeviceSpecificViewName(), model, locale, request);
                // Spring's render needs the resolved view set on the ModelAndView, and caching
                // happens only after the response has been written.
                if (view instanceof UrlLevelCacheMarshallingView) {
                    modelAndView.setView(view);
                    super.render(modelAndView, request, response);
                    cacheResponseIfCacheable(item);
                } else {
                    // Dispatched before any header or markup is produced; a handler failure
                    // surfaces as a ServletException and is handled by the catch below.
                    dispatchBeforeServerSideRenderingEvent(item);
                    LOGGER.debug("Rendering view [{}] in DispatcherServlet with name {}", view, getServletName());

                    //Putting standard properties to the request
                    request.setAttribute("item", item);

                    //Setting response parameters (except Headers)
                    response.setContentType("text/html;charset=UTF-8");

                    //Setting cache headers
                    setCacheHeaders(response);
                    //Setting the headers
                    renderItemRenderer.setCanonicalHeader(response, item);

                    //The rendering itself
                    RenderedResponseCacheEntity urlLevelCacheEntity = renderItemRenderer
                        .renderItemAndCreateRenderItemHolder(request, model);
                    // Must follow rendering, because renderItemAndCreateRenderItemHolder puts the
                    // new entity into the thread-local request context that
                    // cacheResponseIfCacheable reads; the entity is stored before it is written
                    // out.
                    cacheResponseIfCacheable(item);

                    //Writing response
                    renderItemRenderer.writeResponseFromRenderItemHolder(response.getWriter(), urlLevelCacheEntity);
                }
            } else {
                // With no item or no template, the ordinary Spring view named in the ModelAndView
                // renders the model.
                super.render(modelAndView, request, response);
            }
        } catch (Exception e) {
            // Any rendering failure, including a wrapped event-handler exception, becomes a 500
            // status and a fixed text message instead of being propagated.
            LOGGER.warn(LogEvents.WARN.PORTAL_DISPATCHER_RENDERING_ERROR, e);
            //Setting the error response back
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            //Printing the error
            response.getWriter().println(
                    "This part of the page can't be rendered. Please contact your administrator.");
        }
    }

    @Override
    protected HttpServletRequest checkMultipart(final HttpServletRequest request) throws MultipartException {
        // Parsing happens only when all three checks hold: a resolver is configured, it sees a
        // multipart request, and the request path fully matches an inclusion pattern. For example,
        // with the pattern /upload/.* the path /upload/file qualifies, but /portal/upload/file
        // does not, because matches() anchors the whole path.
        if (super.getMultipartResolver() != null && super.getMultipartResolver().isMultipart(request)
                && multipartPathMatcher.matches(request)) {
            return super.checkMultipart(request);
        }
        // Returned unwrapped, so the multipart body stays unparsed for handlers on non-included
        // paths.
        return request;
    }

    private void setCacheHeaders(final HttpServletResponse response) {
        // The defaults are applied only when none of the three headers has been set, so a single
        // caching header set earlier by a controller or filter suppresses all of them.
        if (!(response.containsHeader(CACHE_CONTROL) || response.containsHeader(EXPIRES) || response.containsHeader
                (PRAGMA))) {
            response.setHeader(CACHE_CONTROL, "no-cache");
            // Date zero is the epoch, which is already past, so the page counts as expired at
            // once.
            response.setDateHeader(EXPIRES, 0);
            response.setHeader(PRAGMA, "No-cache");
        }
    }

    private void cacheResponseIfCacheable(final Item item) {
        RequestContext requestContext = ThreadLocalRequestContext.getContext();
        // Both the request context and the cache manager must allow caching; generateCacheKey
        // takes no arguments, so the key is not built from the item.
        if (requestContext.isUrlCacheable() && urlLevelCacheManager.isCacheable(item)) {
            UrlLevelCacheEntity urlLevelCacheEntity = requestContext.getUrlLevelCacheEntity();
            UrlLevelCacheKey cacheKey = urlLevelCacheManager.generateCacheKey();
            urlLevelCacheManager.storeUrlLevelCacheEntity(cacheKey, urlLevelCacheEntity);
        }
    }

    private void dispatchBeforeServerSideRenderingEvent(final Item item) throws ServletException {
        try {
            BeforeServerSideRenderingEvent event = new BeforeServerSideRenderingEvent(item);
            // Marks the event targeted when the item, or any container nested in it, uses the
            // template named TCont.
            event.setTargeted(isTargeted(item));
            eventDispatcher.dispatchEvent(event);
        } catch (EventHandlerException ehe) {
            throw new ServletException(ehe);
        }
    }

    private boolean isTargeted(final Item item) {
        if (item instanceof BaseContainer) {
            BaseContainer container = (BaseContainer)item;
            // The recursion stops at the first match; an item that is not a container ends its
            // branch with false.
            if (container.getTemplate().getName().equals("TCont")) {
                return true;
            }
            for (Item child : container.getChildren()) {
                if (isTargeted(child)) {
                    return true;
                }
            }
        }
        return false;
    }
}
