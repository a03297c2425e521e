/*
 * Base class for item handlers. It keeps the servlet context that Spring hands over through
 * ServletContextAware, and lets subclasses publish rendered items into a per-request map held as a
 * request attribute under the same key as ItemHandler.RENDER_MAP.
 */
package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.foundation.presentation.renderer.RenderItem;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import org.springframework.web.context.ServletContextAware;

/**
 * AbstractItem Handler impl for Item and ItemHandler Interface.
 *
 */
public abstract class AbstractItemHandler implements ServletContextAware,
    ItemHandler {

    /**
     * Stays null until Spring calls setServletContext.
     */
    private ServletContext servletContext;

    /**
     * Stores the render item in the render map of the current request,
     * creating the map when absent.
     */
    protected void putRenderItemToRenderMap(String key,
        RenderItem htmlDocument) {
        @SuppressWarnings("unchecked")
        Map<String, RenderItem> renderMap = 
            (Map<String, RenderItem>) ContextUtils
                .getCurrentRequest()
                .getAttribute(
                    "com.galdalor.portal.foundation.presentation.renderMap");
        // The first call in a request creates the map and stores it on the request, and later
        // calls in the same request reuse it.
        if (renderMap == null) {
            renderMap = new HashMap<String, RenderItem>();
            ContextUtils
                .getCurrentRequest()
                .setAttribute(
                    "com.galdalor.portal.foundation.presentation.renderMap",
                    renderMap);
        }
        // HashMap semantics: putting under an existing key replaces the earlier render item.
        renderMap.put(key, htmlDocument);
    }

    /** {@inheritDoc} */
    @Override
    public void setServletContext(ServletContext servletContext) {
        this.servletContext = servletContext;
    }

    /**
     * @return ServletContext
     */
    public ServletContext getServletContext() {
        return servletContext;
    }

}
