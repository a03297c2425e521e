/*
 * Joins the parameter support of AbstractParameterizable to the RequestFilter contract.
 */
package com.galdalor.portal.ptc.filter.request;

import com.galdalor.portal.ptc.common.AbstractParameterizable;

public abstract class AbstractRequestFilter extends AbstractParameterizable implements RequestFilter {
    
}
