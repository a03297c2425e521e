/*
 * Contract for clearing Ehcache caches, skipping the names in the given set.
 */
package com.galdalor.portal.contentservices.business.cache;

import java.util.Set;

public interface EhcacheCacheInvalidator {

    void invalidate(Set<String> excludeList);
}
