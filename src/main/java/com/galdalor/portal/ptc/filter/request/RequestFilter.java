/*
 * A request filter receives its settings as parameters and may veto a request by throwing an
 * unchecked java.lang.SecurityException.
 */
package com.galdalor.portal.ptc.filter.request;

import com.galdalor.portal.ptc.common.Parameterizable;
import com.galdalor.portal.ptc.context.ProxyContext;
import com.galdalor.portal.ptc.request.ProxyRequest;

public interface RequestFilter extends Parameterizable {

    void filter(ProxyContext proxyContext, ProxyRequest proxyRequest) throws SecurityException;
}
