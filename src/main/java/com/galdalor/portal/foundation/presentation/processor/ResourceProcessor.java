/*
 * Writes resource tags such as scripts, images and links back out as HTML, rewriting their URLs
 * first. process stores the caller's relative path on the resource, rewrites src or href depending
 * on the tag name, and then writes out the tag with its attributes. A tag is written either
 * self-closing or with its inner content and a closing tag. Failures are logged and replaced by
 * the shared error text. Unlike the dynamic processors, there is no wrapper to close.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.commons.parser.filter.SelfClosingTagsFilter;
import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.parser.model.Resource;
import com.galdalor.portal.foundation.domain.conceptual.Item;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.util.ContextUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.springframework.security.web.util.UrlUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;

@Component("resourceProcessor")
public class ResourceProcessor implements ContentProcessor {

    /**
     * Prefix in resource URLs that stands for the web application's context path.
     */
    private static final String CONTEXT_ROOT = "$(contextRoot)";

    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(ResourceProcessor.class);
    /**
     * Decides which tag names are written in self-closing form.
     */
    private final SelfClosingTagsFilter selfClosingTagsFilter = new SelfClosingTagsFilter();

    private static final Set<ContentType> KEYS;

    static {
        Set<ContentType> tmpKeys = new HashSet<>(1);
        tmpKeys.add(ContentType.RESOURCE);
        KEYS = Collections.unmodifiableSet(tmpKeys);
    }

    /**
     * Writes only the error text and rethrows an IOException unchecked.
     */
    public void renderError(Writer pWriter) {

        try {
            pWriter.write(ERROR_TEXT);
        }
        // CHECKSTYLE:OFF
        catch (IOException e1) {
            // CHECKSTYLE:ON
            throw new FoundationRuntimeException(e1.getMessage(), e1);
        }

    }

    @Override
    public void process(Content content, Item item, String relativePathForResources, Writer writer) {
        try {
            Assert.notNull(writer, "The writer cannot be null");
            if (content instanceof Resource) {
                Resource resource = (Resource) content;
                // A null path keeps whatever path the resource already carries. The resource
                // itself is mutated, so the new path stays on it.
                if (relativePathForResources != null) {
                    resource.setRelativePathToDefinitionFile(relativePathForResources);
                }
                // Rewriting must come before writing so the emitted tag carries the resolved URLs.
                rewriteUrls(resource);
                writeTag(writer, resource);
            }
        } catch (Exception e) {
            LOGGER.error(LogEvents.ERROR.RESOURCE_PROCESSOR_UNKNOWN_ERROR, "rendering", e);
            renderError(writer);
        }
    }

    /**
     * Writes the opening - closing tag for the resource.
     *
     * @param pWriter   Writer
     * @param pResource resource to write
     */
    private void writeTag(Writer pWriter, Resource pResource) throws IOException {
        pWriter.write('<');
        pWriter.write(pResource.getResourceType());
        // Each attribute is written verbatim between double quotes, in the map's iteration order.
        for (Map.Entry<String, String> attribute : pResource.getAttributes().entrySet()) {
            pWriter.write(' ');
            pWriter.write(attribute.getKey());
            pWriter.write("=\"");
            pWriter.write(attribute.getValue());
            pWriter.write('\"');
        }
        String innerContent = pResource.getContent();
        // A missing body is treated as empty, producing an element with nothing between its tags.
        if (innerContent == null) {
            innerContent = "";
        }

        // For a self-closing type the inner content is dropped and "/>" ends the tag. Otherwise, a
        // script with body "x" is written as "<script ...>x</script>".
        if (selfClosingTagsFilter.accept(new QName(pResource.getResourceType()))) {
            pWriter.write("/>");
        } else {
            pWriter.write('>');
            pWriter.write(innerContent);
            pWriter.write('<');
            pWriter.write('/');
            pWriter.write(pResource.getResourceType());
            pWriter.write('>');
        }
    }

    public void rewriteUrls(Resource pResource) {

        // Nothing is rewritten unless the resource has a non-empty definition path, and that
        // includes context-root URLs.
        if (StringUtils.hasLength(pResource.getRelativePathToDefinitionFile())) {
            // img and script carry their URL in src, while a and link carry it in href; other tag
            // types keep their URLs unchanged.
            if ("img".equals(pResource.getResourceType()) || "script".equals(pResource.getResourceType())) {
                rewriteUrlIfExists(pResource.getAttributes(), "src", pResource.getRelativePathToDefinitionFile());
            }
            if ("a".equals(pResource.getResourceType()) || "link".equals(pResource.getResourceType())) {
                rewriteUrlIfExists(pResource.getAttributes(), "href", pResource.getRelativePathToDefinitionFile());
            }
        }
    }

    private String rewriteUrl(String original, String pathToResolveRelativeResources) {
        String resolved;

        // Branches are tried in this order: context-root marker, root-relative, relative,
        // everything else. With context path "/app", "$(contextRoot)/css/site.css" becomes
        // "/app/css/site.css".
        if (original.startsWith(CONTEXT_ROOT)) {
            // url relative to the context root
            resolved = original.substring(CONTEXT_ROOT.length());
            resolved = ContextUtils.getCurrentRequest().getContextPath() + resolved;
        } else if (original.startsWith("/")) {
            // only absolute url starting with '/'
            resolved = original;
        } else if (StringUtils.hasLength(original)
                && !original.startsWith("#") // resolve url only for urls(neither starting with
                // "#")
                && !UrlUtils.isAbsoluteUrl(original) // resolve url only for relative urls
                && StringUtils.hasLength(pathToResolveRelativeResources)) {
            // resolve relative urls and clean the url
            resolved = StringUtils.cleanPath(pathToResolveRelativeResources + original);
        } else {
            // Empty URLs, fragment links, absolute URLs and relative URLs without a base path are
            // returned unchanged.
            resolved = original;
        }

        // For a relative URL, base "widgets/nav/" and "../img/a.png" are joined and cleaned to
        // "widgets/img/a.png". The join adds no separator, so the base needs its trailing slash.
        return resolved;
    }

    /**
     * Rewrites the src or href in regard to the relative page path.
     *
     * @param pAttributes                   attributes
     * @param pAttributeName                key of attribute
     * @param pPathToResolveRelativeResources path for relative resource
     */
    private void rewriteUrlIfExists(Map<String, String> pAttributes, String pAttributeName,
            String pPathToResolveRelativeResources) {

        // An absent attribute stays absent. The map is updated in place, so the rewritten URL
        // replaces the original on the resource.
        String url = pAttributes.get(pAttributeName);
        if (url != null) {
            pAttributes.put(pAttributeName, rewriteUrl(url, pPathToResolveRelativeResources));
        }
    }

    @Override
    public Set<ContentType> getKeys() {
        return KEYS;
    }
}
