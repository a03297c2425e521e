/*
 * Renders an item through a Spring view chosen from the item's template and the request locale,
 * then parses the rendered text into an HTMLDocument wrapped in a RenderItem. During handle the
 * item is placed on the request under "item", with the previous value saved and put back once the
 * RenderItem is built. A root page also gets the DOCTYPE copied from the raw output, and an item
 * with a "config" property gets the directory of that file recorded. The result is registered
 * under the item name plus "_view" and returned.
 */
package com.galdalor.portal.foundation.presentation.handler;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.business.utils.context.ThreadLocalRequestContext;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.domain.model.ItemType;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.RenderItem;
import com.galdalor.portal.foundation.presentation.renderer.content.ContentRenderer;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;
import com.galdalor.portal.foundation.presentation.wrapper.BackbaseHttpServletResponseWrapper;
import com.galdalor.portal.foundation.presentation.wrapper.ThreadLocalResponseWrapperFactory;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.DispatcherServlet;
import org.springframework.web.servlet.LocaleResolver;
import org.springframework.web.servlet.View;
import org.springframework.web.servlet.ViewResolver;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;

/**
 * SpringViewHandler: A {@link ItemHandler} that is capable of looking up a Spring {@link View} based on the current
 * requests
 * locale and putting this Spring View into the fragment Map under its fragment name.
 *
 */
@Component
public class SpringViewHandler extends AbstractItemHandler {
    /**
     * The lazy repetition stops at the first '>' after "<!DOCTYPE", even across line breaks, and
     * the quote before it is optional; for "<!DOCTYPE html>\n<html>" the match is "<!DOCTYPE
     * html>".
     */
    private static final Pattern DOCTYPE_PATTERN = Pattern.compile("<!DOCTYPE((.|\n|\r)*?)\"?>");

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(SpringViewHandler.class);

    private final ViewResolver viewResolver;

    protected final HTMLParser htmlParser;

    private final ContentRenderer contentRenderer;

    /**
     * Public Constructor used by the Spring container to setup this handler.
     * 
     * @param pHtmlParser
     *            the HTMLParser to be used for parsing the outcome after the Spring View has been rendered to a String.
     * @param pViewResolver
     *            a {@link ViewResolver} to be used for resolving the Spring View of an item.
     * @param pContentRenderer
     *            the content renderer.
     */
    @Autowired
    public SpringViewHandler(@Qualifier("htmlParserForHandler") final HTMLParser pHtmlParser,
                             @Qualifier("portalViewResolver") final ViewResolver pViewResolver,
                             final ContentRenderer pContentRenderer) {

        viewResolver = pViewResolver;
        htmlParser = pHtmlParser;
        contentRenderer = pContentRenderer;
    }

    private View resolveView(final Item item, final HttpServletRequest request) throws Exception {
        // Requires a request that passed through DispatcherServlet, which stores its
        // LocaleResolver under this attribute.
        final LocaleResolver localeResolver = (LocaleResolver) request.getAttribute(DispatcherServlet.LOCALE_RESOLVER_ATTRIBUTE);
        final Locale locale = localeResolver.resolveLocale(request);
        final String viewName = item.getTemplate().getDeviceSpecificViewName();
        final View view = viewResolver.resolveViewName(viewName, locale);
        // A name the resolver cannot map becomes an exception here, so handle never renders a null
        // view.
        if (view == null) {
            throw new FoundationRuntimeException("Could not resolve view with name '" + viewName);
        }
        return view;
    }

    @Override
    public RenderItem handle(final Item item, final boolean isRoot) throws Exception {

        final HttpServletRequest request = ContextUtils.getCurrentRequest();

        // Saved so it can be restored after rendering, since this item temporarily replaces it; it
        // is null when no outer item set it.
        Item parent = (Item) request.getAttribute("item");

        // An item named "header" is registered as "header_view".
        final String key = item.getName() + "_view";

        request.setAttribute("item", item);
        // The devmode flag comes from the thread-local request context, so the view can read it
        // from the request alongside the item.
        request.setAttribute("devmode", ThreadLocalRequestContext.getContext().isDevMode());

        final Map<String, Object> model = new HashMap<>();
        model.put("item", item);

        final View view = resolveView(item, request);
        // The wrapper collects the view's output instead of sending it to the client, so it can be
        // parsed before anything is written.
        BackbaseHttpServletResponseWrapper intermediateResponse = ThreadLocalResponseWrapperFactory.createResponseWrapper();
        view.render(model, request, intermediateResponse);

        final String firstPassResponse = intermediateResponse.getResult();

        HTMLDocument viewDocument;

        try {
            viewDocument = htmlParser.processDocument(new StringReader(firstPassResponse));

            // Only a root page gets a DOCTYPE, taken from the raw text by regex; other items leave
            // it unset.
            if (isRoot && ItemType.PAGE == item.getItemType()) {
                viewDocument.setDocType(parseDoctype(firstPassResponse));
            }
        } catch (final Exception e) {
            // The raw output is logged before rethrowing so the markup that failed to parse can be
            // seen, while the caller still gets the exception.
            LOGGER.error(LogEvents.ERROR.HTML_PROCESSING_ERROR, firstPassResponse);
            throw e;
        }

        if (item.hasProperty("config")) {
            String configLocation = item.getProperty("config").getInternalValue();

            configLocation = FoundationUrlUtils.stripContextRoot(configLocation);

            // With context path "/ctx" and a stripped location "widgets/foo/config.xml", the built
            // path is "/ctx/widgets/foo/config.xml"; cutting at the last "/" and adding one gives
            // "/ctx/widgets/foo/".
            String relativePath = StringUtils.substringBeforeLast(ServletUriComponentsBuilder.fromContextPath(ContextUtils.getCurrentRequest())
                    .path("/").path(configLocation).build().getPath(), "/")
                    + "/";

            viewDocument.setRelativePathToDefinitionFile(relativePath);
        }

        final RenderItem viewItem = new RenderItem(item, viewDocument);

        // Restores the outer item, or null if there was none, so later reads of "item" see the
        // caller's item again.
        request.setAttribute("item", parent);

        // Stored under the "_view" key so it can be found by that name later.
        putRenderItemToRenderMap(key, viewItem);

        return viewItem;
    }

    /**
     * Extracts the doctype declaration from the given html content.
     * 
     * @param htmlContent
     *            the html document
     * @return the doctype declaration of the document or empty string if there is no document type
     */
    protected String parseDoctype(final String htmlContent) {
        // find searches the whole text, so a DOCTYPE after leading whitespace or comments is still
        // found.
        final Matcher matcher = DOCTYPE_PATTERN.matcher(htmlContent);
        if (matcher.find()) {
            return matcher.group();
        } else {
            // Without a DOCTYPE the root page gets an empty string rather than null.
            return "";
        }
    }
}
