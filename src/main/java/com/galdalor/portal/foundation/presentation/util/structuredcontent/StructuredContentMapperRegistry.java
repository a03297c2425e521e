/*
 * Finds the StructuredContentMapper bean for a content item's MIME type, using the keys each
 * mapper exposes through getKeys in the base Spring bean registry. Before the lookup, the MIME
 * type is lower-cased and its parameters are stripped. An unsupported type is logged as a warning
 * and raises StructuredContentMapperNotFoundException.
 */
package com.galdalor.portal.foundation.presentation.util.structuredcontent;

import com.galdalor.portal.commons.api.logging.LoggerFactory;
import com.galdalor.portal.commons.api.logging.StrictLogger;
import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;
import com.galdalor.portal.foundation.domain.model.ContentItem;
import com.galdalor.portal.foundation.presentation.logging.LogEvents;
import com.galdalor.portal.foundation.presentation.renderer.structuredcontent.StructuredContentMapperNotFoundException;

import java.util.Locale;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Collects all {@code StructuredContentMapper} bean implementations and provides a map of String (mime-type) keys and
 * StructuredContentMapper values.
 */
@Component
public class StructuredContentMapperRegistry extends AbstractSpringBeanRegistry<String, StructuredContentMapper> {
    private static final StrictLogger LOGGER = LoggerFactory.PS.logger(StructuredContentMapperRegistry.class);

    public StructuredContentMapper getFor(ContentItem contentItem) throws StructuredContentMapperNotFoundException {
        // For example, "Application/JSON; charset=UTF-8" becomes "application/json".
        // Locale.ENGLISH keeps the lower-casing independent of the server's default locale.
        String mimePart = getMimePart(contentItem.getMimeType().toLowerCase(Locale.ENGLISH));
        StructuredContentMapper mapper = getRegisteredElement(mimePart);
        // A null result means no registered mapper has this key.
        if (mapper == null) {
            LOGGER.warn(LogEvents.WARN.STRUCTURED_CONTENT_MIME_TYPE_NOT_SUPPORTED, contentItem.getMimeType(), contentItem.getReference());
            throw new StructuredContentMapperNotFoundException("Could not find a structured content to map transformer for content MIME type '" + contentItem.getMimeType() + "', for contentItem: " + contentItem.getReference());
        }
        return mapper;
    }

    /**
     * Cuts at the first semicolon and trims the rest, so "text/json ; x=y" gives "text/json".
     */
    private String getMimePart(String fullMime) {
        String mimePart;
        int semiColon = fullMime.indexOf(';');
        if (semiColon >= 0) {
            mimePart = fullMime.substring(0, semiColon);
        } else {
            mimePart = fullMime;
        }
        return StringUtils.trimWhitespace(mimePart);
    }

}
