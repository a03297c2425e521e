/*
 * Implements the access decision by allowing every resource path, whatever its value.
 */
package com.galdalor.portal.ptc.common.resource.secure;

public class AlwaysAllowResourceAccessDecisionManager implements ResourceAccessDecisionManager {

    @Override
    public boolean isAllowedToLoadFrom(String resourcePath) {
        // everything is allowed
        return true;
    }
}
