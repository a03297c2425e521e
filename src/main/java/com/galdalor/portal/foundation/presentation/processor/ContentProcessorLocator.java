/*
 * Declares the lookup that maps a parsed content node to the processor registered for its content
 * type, on top of the generic registry.
 */
package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.registry.Registry;

/**
 * Locates the registered content processor
 */

public interface ContentProcessorLocator extends Registry<ContentType, ContentProcessor> {

    ContentProcessor getProcessor(Content content);

}
