package com.galdalor.portal.foundation.presentation.renderer;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.caching.FoundationCacheProvider;
import com.galdalor.portal.foundation.business.service.WidgetLoaderBusinessService;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.Link;
import com.galdalor.portal.foundation.presentation.handler.HandlerUtils;
import com.galdalor.portal.foundation.presentation.handler.ItemHandler;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.processor.ContentProcessor;
import com.galdalor.portal.foundation.presentation.processor.ContentProcessorLocator;
import com.galdalor.portal.foundation.presentation.urllevelcache.entity.MarshalledResponseCacheEntity;
import com.galdalor.portal.foundation.presentation.urllevelcache.entity.RenderedResponseCacheEntity;
import com.galdalor.portal.foundation.presentation.util.HeadResourcesAggregator;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.cache.Cache;
import org.springframework.oxm.jaxb.Jaxb2Marshaller;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

/**
 * RenderItemRenderer class is used to render an item. It keeps the common logic for rendering items, e.g. in
 * PortalDispatcherServlet (Portal rendering)
 *
 */
public class RenderItemRenderer {

    @Autowired
    private WidgetLoaderBusinessService widgetLoaderBusinessService;

    @Autowired
    @Qualifier("jaxb2Marshaller")
    private Jaxb2Marshaller jaxb2Marshaller;

    private final ContentProcessorLocator locator;

    private final List<Cache> renderingCaches;

    private Templates xslTemplates;

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(RenderItemRenderer.class);

    @Autowired
    public RenderItemRenderer(@Qualifier("foundationCacheProvider") final FoundationCacheProvider foundationCacheProvider,
                              final ContentProcessorLocator contentProcessorLocator) {
        // These caches are only cleared, never read, here; see invalidateRenderingCaches.
        renderingCaches = Arrays.asList(
            foundationCacheProvider.getOrCreateCache("gModelCache"),
            foundationCacheProvider.getOrCreateCache("retrievedWidgetCache"),
            foundationCacheProvider.getOrCreateCache("widgetChromeStaticCache"),
            foundationCacheProvider.getOrCreateCache("serverSideClosureCache"));
        this.locator = contentProcessorLocator;

        // Load XSL template
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        // A missing stylesheet yields a null stream, which fails newTemplates below.
        InputStream xslStream = Thread.currentThread().getContextClassLoader()
                .getResourceAsStream("securityTransformation.xsl");
        try {
            // On failure xslTemplates stays null, and cached XML is then kept without the security
            // transformation.
            this.xslTemplates = transformerFactory.newTemplates(new StreamSource(xslStream));
            LOGGER.info("Initialization complete.");
        } catch (TransformerConfigurationException e) {
            LOGGER.error(LogEvents.ERROR.RENDER_INITIALIZATION_ERROR, e);
        }
    }

    /**
     * Renders an item and creates a Rendered Item Holder which then can be further re-used for writing it to the
     * response.
     *
     * @param request The incoming HttpServletRequest
     * @param model The model that will be used for rendering
     * @return RenderedItemHolder with all render information of the rendered page
     * @throws Exception the exception
     */
    public RenderedResponseCacheEntity renderItemAndCreateRenderItemHolder(final HttpServletRequest request,
                                                                           final Map<String, Object> model) throws Exception {
        // Getting Item out of the model
        Item item = (Item)model.get("item");

        // clear the rendering caches in dev or design mode
        invalidateRenderingCaches();

        // the renderMap holds all children RIs used in the page
        Map<String, RenderItem> renderMap = new LinkedHashMap<String, RenderItem>();
        // The map is exposed on the request before handling so nested handlers can add child
        // render items to it.
        request.setAttribute("com.galdalor.portal.foundation.presentation.renderMap", renderMap);
        request.setAttribute("item", item);

        request.setAttribute("views", model.get("views"));

        ItemHandler handler = HandlerUtils.getHandler(item);
        // The handler call fills renderMap as a side effect, so the cache entity must be built
        // only afterwards.
        RenderItem renderItem = handler.handle(item, true);

        RenderedResponseCacheEntity urlLevelCacheEntity = createResponseCacheEntity(renderMap, renderItem);

        // Stored in the request context so that cacheResponseIfCacheable can pick up this entity.
        ThreadLocalRequestContext.getContext().setUrlLevelCacheEntity(urlLevelCacheEntity);
        return urlLevelCacheEntity;
    }

    private RenderedResponseCacheEntity createResponseCacheEntity(final Map<String, RenderItem> renderMap,
                                                                  final RenderItem renderItem) throws TransformerException {
        // Making XML entity cacheable:
        // the security transformation removes createdBy and modifiedBy from the entity.

        // marshall at each request
        StringWriter xmlWriter = new StringWriter();
        jaxb2Marshaller.marshal(renderItem.getItem(), new StreamResult(xmlWriter));
        String itemXml = xmlWriter.toString();

        RenderedResponseCacheEntity urlLevelCacheEntity;
        if (xslTemplates != null) {
            // A new Transformer per call, since Templates may be shared across threads but a
            // Transformer may not.
            Transformer transformer = xslTemplates.newTransformer();
            StringWriter transformedXml = new StringWriter();
            transformer.transform(new StreamSource(new StringReader(itemXml)), new StreamResult(transformedXml));
            urlLevelCacheEntity = new RenderedResponseCacheEntity(renderItem, renderMap, transformedXml.toString());
        } else {
            LOGGER.info("Unable to clean cached XML: it will contain createdBy and modifiedBy fields.");
            urlLevelCacheEntity = new RenderedResponseCacheEntity(renderItem, renderMap, itemXml);
        }
        return urlLevelCacheEntity;
    }

    /**
     * Writes a response out of the Rendered Item Holder prepared be rendering of the page.
     *
     * @param writer The writer where the response will be be written
     * @param cacheEntity it holds all the information required for writing the response: item and rendered item and
     * marshalled xml
     * @throws IOException {@link java.io.IOException}
     */
    public void writeResponseFromRenderItemHolder(final Writer writer,
                                                  final RenderedResponseCacheEntity cacheEntity) throws IOException {
        RenderItem renderItem = cacheEntity.getRootRenderItem();
        Map<String, RenderItem> renderMap = cacheEntity.getChildRenderItems();

        MarshalledResponseCacheEntity marshalledResponseCacheEntity = cacheEntity.getMarshalledResponseCacheEntity();
        String itemXml = marshalledResponseCacheEntity.getMarshalledResponse();
        writeContent(writer, renderMap, renderItem, itemXml);
    }

    /**
     * Invalidate Rendering Caches
     */
    public void invalidateRenderingCaches() {
        boolean devmode = ThreadLocalRequestContext.getContext().isDevMode();
        boolean designMode = ThreadLocalRequestContext.getContext().isDesignMode();
        if (devmode || designMode) {
            widgetLoaderBusinessService.clearCache();
            for (Cache cache : renderingCaches) {
                cache.clear();
            }
        }
    }

    private void writeContent(final Writer writer, final Map<String, RenderItem> renderMap,
                              final RenderItem renderItem, final String itemXml) throws IOException {
        // Output order is fixed: doctype, html attributes, head resources, body attributes, body
        // content, item XML, then the closing tags.
        Assert.notNull(writer, "The writer cannot be null");

        // Get doc and docType and write it
        HTMLDocument document = renderItem.getDocument();
        if (document != null && document.getDocType() != null) {
            writer.write(document.getDocType());
        }
        // aggregate html attributes
        writer.write("<html");
        if (document != null) {
            HeadResourcesAggregator.aggregateAttributes(document.getHtmlAttributes(), writer);
        }
        writer.write("><head>");

        // write head part of the page
        if (renderMap != null) {
            HeadResourcesAggregator.resolveAndPrintResources(writer, renderMap);
        }
        writer.write("</head>");

        // write the content of the body tag
        writer.write("<body");
        if (document != null) {
            // Assumes that a non-null document always has a body.
            HeadResourcesAggregator.aggregateAttributes(document.getBody().getBodyAttributes(), writer);
        }
        writer.write(">");
        if (document != null) {
            renderBodyContent(writer, renderItem, document);
        }

        // add item xml from cache
        writer.write("<script type=\"text/backbase-xml\">");
        // The XML is written unescaped; text containing "</script>" would end the script element
        // early.
        writer.write(itemXml);
        writer.write("</script>");

        writer.append("</body></html>");
    }

    /**
     * Content rendering method. The root of the document is the body; each of its contents is written by the
     * processor located for that content type.
     */
    public void renderBodyContent(final Writer writer, final RenderItem renderItem, final HTMLDocument document) {
        for (Content content : document.getBody().getContents()) {
            // Each content node is written by the processor the locator picks for it, in document
            // order.
            ContentProcessor processor = locator.getProcessor(content);
            processor.process(content, renderItem.getItem(), document.getRelativePathToDefinitionFile(), writer);
        }
    }

    /**
     * Set canonical header
     * <p/>
     * Set headers to the response for SEO
     *
     * @param response http servlet response
     * @param item to for setting bd_seo_canonical link header
     */
    public void setCanonicalHeader(final HttpServletResponse response, final Item item) {

        // The header is only set when enableSEO is exactly "true" and a non-blank canonical link
        // exists.
        if (item.getProperty("enableSEO") != null
            && "true".equals(item.getProperty("enableSEO").getInternalValue())
            && item.getReferencedLinks() != null
            && item.getReferencedLinks().containsKey("bd_seo_canonical")) {

            Link link = item.getReferencedLinks().get("bd_seo_canonical");
            if (StringUtils.hasText(link.getPath())) {
                response.setHeader("Link", link.getPath() + "; rel=\"canonical\"");
            }
        }
    }
}
