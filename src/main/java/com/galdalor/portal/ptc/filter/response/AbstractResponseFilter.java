package com.galdalor.portal.ptc.filter.response;

import com.galdalor.portal.ptc.common.AbstractParameterizable;

/**
 * @see ResponseFilter
 * @see ResponseFilterManager
 */
public abstract class AbstractResponseFilter extends AbstractParameterizable implements ResponseFilter {
}
