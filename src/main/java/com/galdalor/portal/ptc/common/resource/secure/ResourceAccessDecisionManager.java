/*
 * Decides whether a given resource path may be loaded.
 */
package com.galdalor.portal.ptc.common.resource.secure;

public interface ResourceAccessDecisionManager {
    boolean isAllowedToLoadFrom(String resourcePath);
}
