/*
 * Spring-managed registry of content processors keyed by content type, using the inherited bean
 * registry for registration and lookup.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.registry.AbstractSpringBeanRegistry;

import org.springframework.stereotype.Component;

/**
 * Locates the registered content processor
 */
@Component
public class ContentProcessorLocatorImpl extends AbstractSpringBeanRegistry<ContentType, ContentProcessor>
    implements ContentProcessorLocator {

    @Override
    public ContentProcessor getProcessor(Content pContent) {
        // The lookup uses only the content's type, so one processor serves every node of that
        // type. The result for an unregistered type is whatever getRegisteredElement returns.
        return getRegisteredElement(pContent.getContentType());
    }
}
