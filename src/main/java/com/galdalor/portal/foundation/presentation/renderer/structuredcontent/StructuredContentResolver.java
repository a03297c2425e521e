package com.galdalor.portal.foundation.presentation.renderer.structuredcontent;

import com.galdalor.portal.foundation.commons.exceptions.ItemNotFoundException;
import com.galdalor.portal.foundation.presentation.util.structuredcontent.InvalidStructuredContentInstanceFormatException;

/**
 * This interface offers the methods needed to retrieve and interpret content that uses the content structure
 * mechanism. Specifically it offers the capability to resolve all content references in a recursive
 * manner depending on the maximum depth.
 */
public interface StructuredContentResolver {

    /**
     * Resolves recursively all the content references.
     *
     * @param contextItemName - context item name
     * @param contentRef - content reference
     * @param maxDepth - maximum depth to resolve the references
     * @return the recursively resolved content based on the content reference and the provided depth.
     * @throws InvalidStructuredContentInstanceFormatException if there was a problem parsing the content
     * @throws ItemNotFoundException if the item could not be found
     */
    Object recursivelyResolve(String contextItemName, String contentRef, int maxDepth)
            throws InvalidStructuredContentInstanceFormatException, ItemNotFoundException;
}
