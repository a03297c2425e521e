/*
 * An unchecked exception type with no fields of its own, created either with no message or with a
 * caller's message.
 */
package com.galdalor.portal.foundation.business.exceptions;

import com.galdalor.portal.foundation.commons.exceptions.FoundationRuntimeException;

public class ContentNotDisclosedException extends FoundationRuntimeException
{

    public ContentNotDisclosedException()
    {
        super();
    }

    public ContentNotDisclosedException(String pMessage)
    {
        super(pMessage);
    }
}
