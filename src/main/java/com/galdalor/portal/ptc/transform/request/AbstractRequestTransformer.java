package com.galdalor.portal.ptc.transform.request;

import com.galdalor.portal.ptc.common.AbstractParameterizable;

/**
 * Extension of {@link com.galdalor.portal.ptc.common.AbstractParameterizable} that implements the
 * {@link com.galdalor.portal.ptc.transform.request.RequestTransformer} interface.
 *
 * <p>
 * Subclasses must implement the {@link #transform(MutableProxyContext, MutableProxyRequest)} method
 */
public abstract class AbstractRequestTransformer extends AbstractParameterizable
        implements RequestTransformer {

}
