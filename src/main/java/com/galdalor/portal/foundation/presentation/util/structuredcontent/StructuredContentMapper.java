package com.galdalor.portal.foundation.presentation.util.structuredcontent;

import com.galdalor.portal.foundation.commons.registry.RegistryElement;

import java.util.Map;

/**
 * Used to transform structured data representation into a Map.
 */
public interface StructuredContentMapper extends RegistryElement<String> {

    /**
     * Turns one serialized instance into a map of its top-level fields; format errors surface as
     * the checked exception.
     */
    Map<String, Object> fromString(String structuredContentInstanceString) throws InvalidStructuredContentInstanceFormatException;

}
