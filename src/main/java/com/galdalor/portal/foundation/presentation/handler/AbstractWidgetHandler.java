/*
 * Renders a widget in two parts: the widget's own document, supplied by a subclass, and a Mustache
 * "widgetChrome" template that wraps widget content supplied by the subclass. Both results go into
 * the request's render map under the item name plus the "_widget" or "_chrome" suffix, and the
 * chrome item is returned. Chrome controls are switched on by comparing the item's
 * security-profile mask with the CONTRIBUTOR and CREATOR masks. Chrome templates go through
 * widgetChromeStaticCache, which must exist in the cache manager.
 */
package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.presentation.exceptions.CacheableExecutorException;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.RenderItem;
import com.galdalor.portal.foundation.presentation.util.MustacheUtils;
import com.galdalor.portal.foundation.security.SecurityProfile;
import com.samskivert.mustache.Template;

import java.util.HashMap;
import java.util.Map;

import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;

/**
 * Abstract Widget handler impl for ItemHandler Interface.
 * Differentiates handling by W3C/ Non W3C HTML document type.
 *
 */
public abstract class AbstractWidgetHandler extends AbstractItemHandler {

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(AbstractWidgetHandler.class);

    private final HTMLParser htmlParser;

    /*
     * Static cache content.
     */
    private final Cache widgetChromeStaticCache;

    /**
     * Parameterized Constructor AbstractWidgetHandler.
     *
     * @param pHtmlParser - HTML Parser.
     * @param cacheManager Cache Manager
     */
    public AbstractWidgetHandler(final HTMLParser pHtmlParser,
        final CacheManager cacheManager) {
        this.htmlParser = pHtmlParser;
        // The cache is looked up once, at construction.
        widgetChromeStaticCache = cacheManager.getCache("widgetChromeStaticCache");
        // Failing here stops bean creation when the cache manager lacks the named cache, so the
        // problem does not surface later at render time.
        if (null == widgetChromeStaticCache) {
            LOGGER.error(LogEvents.ERROR.ABSTRACT_WIDGET_HANDLER_CACHE_NOT_FOUND, "widgetChromeStaticCache");
            throw new FoundationConfigurationException("Cache named widgetChromeStaticCache configured is not accessible. "
                    + "Please check if the corresponding cache entry is present in ehcache configuration file.");
        }
    }

    /**
     * Process chrome.
     *
     * @param item
     *            the item
     * @param cacheTemplate
     *            the cache template
     * @return the HTML document
     * @throws Exception
     *             the exception
     */
    protected HTMLDocument processChrome(final Item item,
        final boolean cacheTemplate) throws Exception {

        // The template is obtained with the caller's cacheTemplate flag and the static chrome
        // cache; handle always passes true.
        Template chromeTemplate = MustacheUtils.getTemplate(item,
            cacheTemplate,
            "widgetChrome", getServletContext(), widgetChromeStaticCache);

        Map<String, Object> templateData = new HashMap<String, Object>();
        // Items passed here must be Widgets; any other Item type causes a ClassCastException at
        // this cast.
        templateData.put("widgetContent", getWidgetContent((Widget) item));
        // showMaximize and ssr are set to true for every widget, whatever its profile.
        templateData.put("showMaximize", true);
        // Masks are compared numerically: showEdit and enableDND are true when the item's mask is
        // at least the CONTRIBUTOR mask, and showDelete is true when it is at least the CREATOR
        // mask.
        templateData.put("showEdit", item.getSecurityProfile().getMask()
            >= SecurityProfile.CONTRIBUTOR.getMask());
        templateData.put("showDelete", item.getSecurityProfile()
            .getMask()
            >= SecurityProfile.CREATOR.getMask());
        templateData.put("enableDND", item.getSecurityProfile()
            .getMask()
            >= SecurityProfile.CONTRIBUTOR.getMask());
        templateData.put("widgetInstanceId", item.getName());
        templateData.put("widgetTitle", item.getTitle());
        templateData.put("ssr", true);
        templateData.put("pref", item.getPropertyDefinitions());
        templateData.put("preferences", item.getPreferences());
        return MustacheUtils.executeTemplate(chromeTemplate,
            templateData, htmlParser);
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galdalor.portal.foundation.presentation.handler.ItemHandler#handle
     * (com.galdalor.portal.foundation.domain.conceptual.Item, boolean)
     */
    @Override
    public RenderItem handle(final Item item, final boolean isRoot)
        throws Exception {
        // The widget document is stored before the chrome is built. For an item named "news" this
        // writes "news_widget" here and "news_chrome" below.
        HTMLDocument renderedWidget = getWidgetDocument((Widget) item);
        putRenderItemToRenderMap(item.getName() + HandlerUtils.ITEM_TYPE_WIDGET,
            new RenderItem(item, renderedWidget));
        HTMLDocument renderedChrome = processChrome(item, true);
        // A null widget document is still stored in the map, and the chrome then keeps its own
        // relative path.
        if (renderedWidget != null) {
            renderedChrome.setRelativePathToDefinitionFile(renderedWidget.getRelativePathToDefinitionFile());
        }
        RenderItem chromeItem = new RenderItem(item, renderedChrome);
        putRenderItemToRenderMap(item.getName() + HandlerUtils.ITEM_TYPE_CHROME,
            chromeItem);
        // The same chrome RenderItem is both stored in the render map and returned to the caller.
        return chromeItem;
    }

    /**
     * Gets the HTML Parser.
     *
     * @return the HTML Parser
     */
    public HTMLParser getHtmlParser() {
        return this.htmlParser;
    }

    /**
     * Gets the widget document.
     *
     * @param item the item
     * @return the widget document
     */
    protected abstract HTMLDocument getWidgetDocument(Widget item) throws CacheableExecutorException;

    /**
     * Gets the widget content.
     *
     * @param item the item
     * @return the widget content
     */
    protected abstract String getWidgetContent(Widget item);

}
