/*
 * Spring creates the one instance of this component and injects the seven beans into its fields.
 * The context events then publish that instance through a static field, and every static getter
 * reads its bean from there. Order matters: a getter called before the refresh event, or after the
 * close event, dereferences a null instance and throws a NullPointerException.
 */
package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.business.caching.UrlLevelCacheManager;
import com.galdalor.portal.foundation.business.events.handling.EventDispatcher;
import com.galdalor.portal.foundation.business.service.LinkBusinessService;
import com.galdalor.portal.foundation.presentation.handler.BackbaseWidgetHandler;
import com.galdalor.portal.foundation.presentation.handler.SpringViewHandler;
import com.galdalor.portal.foundation.presentation.handler.W3CWidgetHandler;
import com.galdalor.portal.foundation.presentation.renderer.RenderItemRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationContextEvent;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.stereotype.Component;

/**
 * Static holder for the Spring beans used by servlets and JSP tags, which are not created by Spring. The beans are
 * available between the refresh and the close of the application context that declares this provider.
 */
@Component
public final class SpringBeanProvider implements ApplicationListener<ApplicationContextEvent> {

    /**
     * Shared by every thread through the static getters; it points at the managed instance only
     * while the context is up, and is null otherwise.
     */
    private static SpringBeanProvider instance;

    /**
     * The qualifier picks the bean named renderItemRenderer, so another RenderItemRenderer bean in
     * the context does not make this injection ambiguous.
     */
    @Autowired
    @Qualifier("renderItemRenderer")
    private transient RenderItemRenderer renderItemRenderer;

    @Autowired
    private transient UrlLevelCacheManager urlLevelCacheManager;

    @Autowired
    private transient EventDispatcher eventDispatcher;

    @Autowired
    private transient LinkBusinessService linkBusinessService;

    @Autowired
    private transient SpringViewHandler springViewHandler;

    @Autowired
    private transient BackbaseWidgetHandler backbaseWidgetHandler;

    @Autowired
    private transient W3CWidgetHandler w3CWidgetHandler;

    /**
     * Declared as private because the beans are accessed through the static getters.
     */
    private SpringBeanProvider() {
        // do nothing
    }

    /**
     * Receives every context event, but only refresh and close change the static instance; start
     * and stop events leave it as it is.
     */
    @Override
    public void onApplicationEvent(final ApplicationContextEvent pEvent) {
        if (pEvent instanceof ContextRefreshedEvent) {
            // Spring injects the fields before it publishes the refresh event, so the instance
            // made visible here already holds all its beans.
            SpringBeanProvider.instance = this;
        } else if (pEvent instanceof ContextClosedEvent) {
            SpringBeanProvider.instance = null;
        }
    }

    public static RenderItemRenderer getRenderItemRenderer() {
        return instance.renderItemRenderer;
    }

    public static UrlLevelCacheManager getUrlLevelCacheManager() {
        return instance.urlLevelCacheManager;
    }

    public static EventDispatcher getEventDispatcher() {
        return instance.eventDispatcher;
    }

    public static LinkBusinessService getLinkBusinessService() {
        return instance.linkBusinessService;
    }

    public static SpringViewHandler getSpringViewHandler() {
        return instance.springViewHandler;
    }

    public static BackbaseWidgetHandler getBackbaseWidgetHandler() {
        return instance.backbaseWidgetHandler;
    }

    /**
     * Returns the injected handler unchanged, so callers get the same object on every call until
     * the context is refreshed again or closed.
     */
    public static W3CWidgetHandler getW3CWidgetHandler() {
        return instance.w3CWidgetHandler;
    }
}
