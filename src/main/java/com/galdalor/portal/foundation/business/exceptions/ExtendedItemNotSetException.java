package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;
import com.galdalor.portal.foundation.domain.conceptual.Item;

/**
 * Represents an exception thrown when the extendedItem of a publishable item is not set.
 */
public class ExtendedItemNotSetException extends FoundationRuntimeException
{
    private static final String MESSAGE_TEMPLATE = "extendedItemName is required for item %s of type %s";


    public ExtendedItemNotSetException(Item item)
    {
        // Dereferences item at once, so a null item throws a NullPointerException instead of this
        // exception.
        super(String.format(MESSAGE_TEMPLATE, item.getName(), item.getItemType()));
    }
}
