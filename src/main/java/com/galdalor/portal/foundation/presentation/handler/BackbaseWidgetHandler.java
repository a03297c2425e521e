/*
 * Supplies the widget document for items whose definition file is named by their source property.
 * The path is resolved against the server root and has the context root removed. It is then loaded
 * either as an absolute URL or through the root resource reader, parsed with the handler's HTML
 * parser, and kept in retrievedWidgetCache keyed by the raw source property. Each returned
 * document gets the path of its definition file's folder so relative resources resolve. The chrome
 * content is a placeholder that refers to the widget document stored separately in the render map.
 */
package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationConfigurationException;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.model.Widget;
import com.galdalor.portal.foundation.integration.resource.CanonicalPath;
import com.galdalor.portal.foundation.integration.resource.ResourceReader;
import com.galdalor.portal.foundation.presentation.exceptions.CacheableExecutorException;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.CacheUtils;
import com.galdalor.portal.foundation.presentation.util.CacheableExecutor;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.galdalor.portal.foundation.presentation.util.MustacheUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.cache.CacheManager;
import org.springframework.core.io.Resource;
import org.springframework.core.io.UrlResource;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * The Class BackbaseWidgetHandler.
 */
@Component
public class BackbaseWidgetHandler extends AbstractWidgetHandler {

	private static final StrictLogger LOGGER = LoggerFactory.PS.logger(BackbaseWidgetHandler.class);
    /*
     * Holds the content of retrieved widget files.
     */
    private final transient Cache cache;

    private final transient ResourceReader resourceReader;

    /**
     * Constructor - BackbaseWidgetHandler.
     *
     * @param pHtmlParser     the HTML Parser
     * @param cacheManager    the cache manager
     * @param pResourceReader the resource reader
     */
    @Autowired
    public BackbaseWidgetHandler(
            @Qualifier("htmlParserForHandler") final HTMLParser pHtmlParser,
            @Qualifier("cacheManager") final CacheManager cacheManager,
            @Qualifier("rootResourceReader") final ResourceReader pResourceReader) {
        super(pHtmlParser, cacheManager);

        // The super constructor has already checked the chrome cache; this adds a second required
        // cache.
        cache = cacheManager.getCache("retrievedWidgetCache");

        // Fails fast, like the parent, so a missing cache entry stops bean creation.
        if (null == cache) {
            LOGGER.error(LogEvents.ERROR.BASE_WIDGET_HANDLER_CACHE_NOT_FOUND, "retrievedWidgetCache");
            throw new FoundationConfigurationException("Cache named retrievedWidgetCache configured is not accessible. "
                    + "Please check if the corresponding cache entry is present in ehcache configuration file.");
        }
        resourceReader = pResourceReader;
    }

    /**
     * Gets the source file/file name.
     *
     * @param item     the item
     * @param resolveAgainstServerRoot whether to resolve the path against the server root
     * @return the the path to the widget definition file, filtered of context root.
     */
    protected String getSourceFile(final Widget item, boolean resolveAgainstServerRoot) {
        // Order matters: server-root resolution runs before context-root stripping, so the
        // stripping sees the resolved form.
        String sourceFile = item.getSourceProperty();
        if (resolveAgainstServerRoot) {
            sourceFile = MustacheUtils.resolveAgainstServerRoot(sourceFile);
        }
        sourceFile = FoundationUrlUtils.stripContextRoot(sourceFile);
        return sourceFile;
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galdalor.portal.foundation.presentation.handler.AbstractWidgetHandler
     * #getWidgetDocument(com.galdalor.portal.foundation.domain.model.Widget)
     */
    @Override
    protected HTMLDocument getWidgetDocument(final Widget widget) throws CacheableExecutorException {
        // Resolved against the server root for loading, unlike getRelativePathToResources, which
        // passes false.
        final String sourceFile = getSourceFile(widget, true);
        // The cache key is the unresolved source property, so widgets with the same property share
        // one cache entry.
        HTMLDocument widgetDocument = getCacheableWidgetContent(sourceFile,
                widget.getSourceProperty());
        widgetDocument.setRelativePathToDefinitionFile(getRelativePathToResources(widget));
        return widgetDocument;
    }
    
    private HTMLDocument getCacheableWidgetContent(final String sourceFile,final String cacheKey) throws CacheableExecutorException {
    	
    	// The anonymous executor is what produces the document that CacheUtils associates with
    	// cacheKey in the retrieved-widget cache.
    	HTMLDocument widgetDocument = (HTMLDocument) CacheUtils
                .getCacheableObject(cacheKey,
                    cache,
                    new CacheableExecutor() {

                        @Override
                        public Object execute() throws CacheableExecutorException {
                        	final Resource widgetDefResource;
                            // Absolute URLs are opened directly as UrlResource, and anything else
                            // is resolved as a canonical path by the root resource reader.
                            if (UrlUtils.isAbsoluteUrl(sourceFile)) {
                                try {
                                    widgetDefResource = new UrlResource(new URL(sourceFile));
                                } catch (MalformedURLException e) {
                                    throw new CacheableExecutorException(e);
                                }
                            } else {
                                widgetDefResource = resourceReader.resolve(new CanonicalPath(sourceFile));
                            }
                            // A null from the reader means the file was not found; it is logged
                            // and turned into an exception instead of being parsed.
                            if (widgetDefResource == null) {
                                LOGGER.error(
                                    LogEvents.ERROR.WIDGET_DEFINITION_FILE_MISSING,
                                    sourceFile);
                                throw new CacheableExecutorException(
                                    "Widget definition file " + sourceFile + " missing");
                            }
                            // Both parse and read failures are wrapped in
                            // CacheableExecutorException; only the IOException case is also
                            // logged.
                            try {
                                return getHtmlParser()
                                    .processDocument(
                                        widgetDefResource.getInputStream());
                            } catch (XMLStreamException e) {
                                throw new CacheableExecutorException(e);
                            } catch (IOException e) {
                                LOGGER.error(
                                    LogEvents.ERROR.IO_EX_READING_WIDGET_DEFINITION_FILE, sourceFile,
                                    e.getMessage());
                                throw new CacheableExecutorException(
                                    "IOException fetching Widget definition file " +
                                        sourceFile, e);
                            }
                        }
        });
    	return widgetDocument;
    }

    /**
     * @param item the item
     * @return the path set in properties, minus context root and the file name
     * with a slash on the end.
     * Will check to see if its relative or absolute and do the right thing.
     */
    private String getRelativePathToResources(Widget item) {
            // Uses the unresolved source property; only the context root is stripped.
            String sourceFile = getSourceFile(item, false);

            // Absolute or slash-rooted paths keep their form minus the file name:
            // "/widgets/news/index.html" gives "/widgets/news/".
            if (UrlUtils.isAbsoluteUrl(sourceFile) || sourceFile.startsWith("/")) {
                return StringUtils.substringBeforeLast(sourceFile, "/") + "/";
            } else {
                // Relative paths are placed under the request's context path: context "/portal"
                // and "widgets/news/index.html" give "/portal/widgets/news/index.html", then
                // "/portal/widgets/news/".
                String url = ServletUriComponentsBuilder.fromContextPath(ContextUtils.getCurrentRequest()).path("/")
                        .path(sourceFile).build().getPath();
                return StringUtils.substringBeforeLast(url, "/") + "/";
            }

    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.galdalor.portal.foundation.presentation.handler.AbstractWidgetHandler
     * #getWidgetContent(com.galdalor.portal.foundation.domain.model.Widget)
     */
    @Override
    protected String getWidgetContent(final Widget item) {
        // For a widget named "news" this yields <g:placeholder id="news_widget" />, matching the
        // render-map key that handle stores for the widget document.
        return HandlerUtils.generatePlaceHolder(item.getName(),
            HandlerUtils.ITEM_TYPE_WIDGET);
    }

}
