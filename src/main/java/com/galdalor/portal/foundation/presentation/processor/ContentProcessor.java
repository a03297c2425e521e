package com.galdalor.portal.foundation.presentation.processor;

import com.galdalor.portal.foundation.commons.parser.model.Content;
import com.galdalor.portal.foundation.commons.parser.model.ContentType;
import com.galdalor.portal.foundation.commons.registry.RegistryElement;
import com.galdalor.portal.foundation.domain.conceptual.Item;

import java.io.Writer;

/**
 * The interface definition for processors
 */

public interface ContentProcessor extends RegistryElement<ContentType> {
    /**
     * This text is written in place of any fragment that fails to render.
     */
    String ERROR_TEXT = "This part of the page can't be rendered. Please contact your administrator.";

    /**
     * Processes a definition article to generate html
     *
     * @param content                  Article definition
     * @param item                     Context item
     * @param relativePathForResources relative path for resources
     * @param pWriter                  Writer
     */
    void process(Content content, Item item, String relativePathForResources, Writer pWriter);
}
