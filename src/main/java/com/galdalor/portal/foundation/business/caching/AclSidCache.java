/*
 * Declares a cache of AclSid values looked up by Spring Security Sid, where one entry can be
 * stored, fetched or evicted, or all cleared.
 */
package com.galdalor.portal.foundation.business.caching;

import com.galdalor.portal.foundation.business.caching.impl.AclSid;

import org.springframework.security.acls.model.Sid;

/**
 * Interface for caching Spring Security {@link org.springframework.security.acls.model.Sid}s explicitly.
 */
public interface AclSidCache {
    void evictFromCache(AclSid aclSid);

    AclSid getFromCache(Sid sid);

    void putInCache(AclSid aclSid);

    void clearCache();
}
