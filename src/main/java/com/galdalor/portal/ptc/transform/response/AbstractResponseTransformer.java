package com.galdalor.portal.ptc.transform.response;

import com.galdalor.portal.ptc.common.AbstractParameterizable;

/**
 * Extension of {@link com.galdalor.portal.ptc.common.AbstractParameterizable} that implements the
 * {@link com.galdalor.portal.ptc.transform.response.ResponseTransformer} interface.
 *
 * <p>
 * Subclasses must implement the {@link #transform(MutableProxyContext, ProxyRequest, MutableProxyResponse)} method
 */
public abstract class AbstractResponseTransformer
        extends AbstractParameterizable
        implements ResponseTransformer {

}
