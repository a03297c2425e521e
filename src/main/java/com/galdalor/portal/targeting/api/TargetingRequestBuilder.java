package com.galdalor.portal.targeting.api;

import java.util.Map;

/**
 * This interface is not meant be implemented. One instance of this interface <strong>must</strong> be provided by Portal Targeting Core
 * to build the whole request map.
 */
public interface TargetingRequestBuilder {

    /**
     * Builds the whole request map to be used either to determine if a given target for a given portal has to be used or to
     * process a given rule (either for a given target or for a segment)
     * @param portalName the portal name for which the map needs to be built. Can be null
     * @return a request map which can be used by the rules engine. Can be {@code null} 
     */
    Map<String, String> build(String portalName);
}
