/*
 * Contract for a parameterless eviction of the Hibernate caches.
 */
package com.galdalor.portal.contentservices.business.cache;

public interface HibernateCacheInvalidator {

    void invalidate();
}
