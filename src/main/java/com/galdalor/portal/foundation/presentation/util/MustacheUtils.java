package com.galdalor.portal.foundation.presentation.util;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.parser.HTMLParser;
import com.galdalor.portal.foundation.commons.parser.model.HTMLDocument;
import com.galdalor.portal.foundation.commons.utils.FoundationUrlUtils;
import com.galdalor.portal.foundation.commons.utils.ItemUtils;
import com.galdalor.portal.foundation.domain.conceptual.BasePropertyValue;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.io.IOUtils;
import org.springframework.cache.Cache;
import org.springframework.security.web.util.UrlUtils;
import org.springframework.util.StringUtils;

/**
 * Loads, caches and runs the Mustache templates (widget chromes) named in item properties.
 */
public final class MustacheUtils {

    private MustacheUtils() {
    }

    /**
     * Makes a relative path relative to the server root ({@code $(contextRoot)}); absolute URLs and paths starting with
     * a slash or with the placeholder stay as they are.
     *
     * @param path the path
     * @return the resolved path
     */
    public static String resolveAgainstServerRoot(final String path) {
        // Null, empty and blank paths are returned unchanged.
        if (!StringUtils.hasText(path) || UrlUtils.isAbsoluteUrl(path) || path.startsWith("/")
                || path.startsWith(ItemUtils.CONTEXT_ROOT)) {
            return path;
        }
        // E.g. "chromes/default.html" becomes ItemUtils.CONTEXT_ROOT + "/chromes/default.html".
        return ItemUtils.CONTEXT_ROOT + "/" + path;
    }

    /**
     * Returns the compiled template whose path is held by the given property of the item, read from the web
     * application; when cacheTemplate is set, compiled templates are kept in the cache by path.
     *
     * @param item the item holding the template path
     * @param cacheTemplate whether the cache is used
     * @param propertyName the name of the property with the template path, e.g. "widgetChrome"
     * @param servletContext the servlet context to read the template from
     * @param cache the cache of compiled templates
     * @return the compiled template
     * @throws Exception if the property is missing, the file can't be found or read
     */
    public static Template getTemplate(final Item item, final boolean cacheTemplate, final String propertyName,
            final ServletContext servletContext, final Cache cache) throws Exception {
        // A missing or blank property is an error, not a fallback to a default template.
        BasePropertyValue<?> property = item.getProperty(propertyName);
        if (property == null || !StringUtils.hasText(property.getInternalValue())) {
            throw new FoundationRuntimeException("Item " + item.getName() + " has no property " + propertyName);
        }
        // ServletContext.getResourceAsStream needs a path starting with "/"; this path is also the
        // cache key.
        String path = "/" + FoundationUrlUtils.stripContextRoot(property.getInternalValue());
        if (cacheTemplate) {
            Cache.ValueWrapper cached = cache.get(path);
            // A hit is returned without reading the file, so a changed template is not seen while
            // the entry stays cached.
            if (cached != null) {
                return (Template) cached.get();
            }
        }
        InputStream inputStream = servletContext.getResourceAsStream(path);
        if (inputStream == null) {
            throw new FoundationRuntimeException("Template " + path + " of item " + item.getName() + " not found");
        }
        Template template;
        // Read as UTF-8 whatever the platform default is.
        try (Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
            template = Mustache.compiler().compile(reader);
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
        // A failed compile throws before this point, so broken templates are never cached.
        if (cacheTemplate) {
            cache.put(path, template);
        }
        return template;
    }

    /**
     * Runs the template on the data and parses the result into a document.
     *
     * @param template the template
     * @param data the data
     * @param htmlParser the parser
     * @return the parsed document
     * @throws XMLStreamException if the output is no well-formed markup
     */
    public static HTMLDocument executeTemplate(final Template template, final Map<String, Object> data,
            final HTMLParser htmlParser) throws XMLStreamException {
        // The whole output is built as a string before parsing; it must be well-formed markup.
        return htmlParser.processFragment(new StringReader(template.execute(data)));
    }
}
